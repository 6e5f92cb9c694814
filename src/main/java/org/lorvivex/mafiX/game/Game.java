/*
 * Runs one match of a social-deduction game on one arena, from a lobby that seats players, sends a
 * resource pack and counts down, through repeating rounds of narrated night actions, a morning
 * death report, discussion, day vote, last word and execution, to a final screen and cleanup. The
 * state field moves from EMPTY to WAITING, COUNTDOWN (which can drop back to WAITING), PLAYING,
 * FINAL and back to EMPTY, and leave or stop can end it early. Control moves forward only through
 * callbacks: each narrator line, BossTimer or VoteSession completion calls the next step, and
 * runSteps chains the night roles. Every scheduled task goes through later or repeat, so
 * cancelFlow can cancel all pending work in one place. The per-night target fields and the current
 * vote and timer are shared state that these callbacks read and reset.
 */
package org.lorvivex.mafiX.game;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.TriState;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.arena.Arena;
import org.lorvivex.mafiX.config.Lang;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.pack.PackManager;
import org.lorvivex.mafiX.snapshot.Leftovers;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Полный жизненный цикл одной партии на одной арене.
 *
 * <p>Колбэки и расписания идут через {@link #later}/{@link #repeat}, которые выполняют
 * код в защищённой обёртке — исключение логируется и не ломает остальные таймеры.
 */
public final class Game {

    /**
     * One shared generator for every game: it picks the random voice, shuffles players and roles,
     * and randomises firework placement and style.
     */
    private static final Random RANDOM = new Random();

    private final MafiX plugin;
    private final Arena arena;
    /**
     * Stays EMPTY until the first join switches it to WAITING; reset and cleanup put it back to
     * EMPTY.
     */
    private GameState state = GameState.EMPTY;
    private Phase phase = Phase.NONE;
    /**
     * Raised at the start of every night, so night 1 is the first round; several steps treat night
     * 1 specially (only the mafia wakes, there is no death report and no day vote).
     */
    private int night = 0;
    /**
     * The first player to join becomes host; transferHost moves the role to the lowest occupied
     * seat when the host leaves the lobby.
     */
    private UUID host;

    private final GameSettings settings;
    /**
     * Join order is kept. During PLAYING and FINAL a player who leaves stays in this map, flagged
     * as left, so the seat list, the hologram and the final summary still include them; only the
     * lobby removes entries.
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();

    /**
     * Seconds left in the lobby countdown, or -1 when no countdown is running.
     */
    private int countdown = -1;
    private boolean forceStart;

    // night state
    private final Set<UUID> awake = new HashSet<>();
    private Role awakeRole;
    /**
     * The finished mafia vote is kept here, not resolved at once, so resolveNight can recount it
     * while ignoring the vote of the player the putana visited.
     */
    private VoteSession mafiaSession;
    /**
     * The targets chosen by single actions during the current night; startNight sets all four back
     * to null.
     */
    private Participant donTarget;
    private Participant maniacTarget;
    private Participant healTarget;
    private Participant putanaTarget;
    /**
     * The night on which the doctor last healed themselves. Starting at -10 means the check night
     * - 1 cannot match on night 1 or later. Example: a self-heal on night 3 stores 3, blocks a
     * self-heal on night 4 (3 == 4 - 1) and allows one again on night 5.
     */
    private int doctorSelfHealNight = -10;

    /**
     * Set by lastWord for the player being executed and cleared by afterExecution or endGame;
     * leave and skipTurn use it to end the last-word timer early.
     */
    private Participant condemned;
    private Participant speaker;
    /**
     * Null until startGame picks a voice, which is why voice() falls back to the first configured
     * voice; that fallback needs a non-empty voices list.
     */
    private String voice;
    /**
     * At most one vote and one timer run at a time; each completion callback sets its field back
     * to null before moving on, and cancelFlow cancels both.
     */
    private VoteSession vote;
    private BossTimer timer;

    private final Narrator narrator = new Narrator(this);
    private final Music music = new Music(this);
    private final Hologram hologram = new Hologram();
    /**
     * Pending tasks from later and repeat. The lobby ticker is kept separately so cancelFlow
     * leaves it running; only reset and cleanup cancel it.
     */
    private final Set<BukkitTask> tasks = new HashSet<>();
    private BukkitTask ticker;

    public Game(MafiX plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        this.settings = new GameSettings(plugin.cfg());
    }

    // ───────────────────────────────────────────────── accessors

    public Arena arena() { return arena; }
    public GameState state() { return state; }
    public Phase phase() { return phase; }
    public int night() { return night; }
    public UUID host() { return host; }
    public GameSettings settings() { return settings; }
    public VoteSession vote() { return vote; }
    public String voice() {
        // Before startGame picks a voice, the first configured voice is reported.
        return voice != null ? voice : cfg().voices().getFirst().id();
    }
    public Participant condemned() { return condemned; }

    public Collection<Participant> participants() {
        // A read-only view over the live map: it changes as players join or leave the lobby.
        return Collections.unmodifiableCollection(participants.values());
    }

    public Participant participant(UUID id) { return participants.get(id); }
    public boolean isHost(Participant p) { return p.id().equals(host); }
    public boolean isAwake(Participant p) { return awake.contains(p.id()); }

    /**
     * Players who have left or are offline are skipped, so every broadcast, title and sound
     * reaches only connected players.
     */
    public List<Player> onlinePlayers() {
        List<Player> list = new ArrayList<>();
        for (Participant p : participants.values()) {
            if (p.left()) continue;
            Player pl = p.player();
            if (pl != null) list.add(pl);
        }
        return list;
    }

    /** Игроки, действительно находящиеся в игре (не вышедшие и онлайн). */
    private List<Participant> present() {
        List<Participant> list = new ArrayList<>();
        for (Participant p : participants.values()) {
            if (!p.left() && p.player() != null) list.add(p);
        }
        return list;
    }

    /**
     * Uses active() rather than alive(), then sorts by seat; seat order sets the speaking order in
     * turns mode and the list order for votes.
     */
    public List<Participant> alive() {
        List<Participant> list = new ArrayList<>();
        for (Participant p : participants.values()) if (p.active()) list.add(p);
        list.sort(Comparator.comparingInt(Participant::seat));
        return list;
    }

    /**
     * Eliminated players who are still in the game, i.e. the ghosts who receive observer messages
     * and watch night votes.
     */
    private List<Participant> dead() {
        List<Participant> list = new ArrayList<>();
        for (Participant p : participants.values()) if (!p.alive() && !p.left()) list.add(p);
        return list;
    }

    private Participant aliveWithRole(Role role) {
        // Returns the lowest-seated living player with exactly this role, or null; for the
        // single-holder roles this is the one holder.
        for (Participant p : alive()) if (p.role() == role) return p;
        return null;
    }

    /**
     * Checks every participant, dead or gone. A role's night step is therefore still narrated
     * after its holder has died, and roleStep then finds no actors and only runs the waiting
     * timer.
     */
    private boolean hasRole(Role role) {
        for (Participant p : participants.values()) if (p.role() == role) return true;
        return false;
    }

    private Lang lang() { return plugin.lang(); }
    private PluginConfig cfg() { return plugin.cfg(); }

    // ──────────────────────────────────────────── messaging helpers

    public void broadcast(String key, Object... kv) {
        for (Player p : onlinePlayers()) lang().send(p, key, kv);
    }

    private void send(Participant p, String key, Object... kv) {
        Player pl = p.player();
        // Silent for players who have left or are offline.
        if (pl != null && !p.left()) lang().send(pl, key, kv);
    }

    /** Сообщение только для выбывших (призраков) — живые его не видят. */
    private void notifyObservers(String key, Object... kv) {
        for (Participant p : dead()) send(p, key, kv);
    }

    private void titleAll(Component title, Component subtitle, int staySec) {
        // Fades in over 300 ms, stays for staySec seconds and fades out over 500 ms; both lines go
        // through Roulette.styled first.
        Title t = Title.title(Roulette.styled(title), Roulette.styled(subtitle),
                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(staySec), Duration.ofMillis(500)));
        for (Player p : onlinePlayers()) p.showTitle(t);
    }

    // ─────────────────────────────────────────────── scheduling

    private Runnable safe(Runnable r) {
        // Any throwable from game code is logged with the arena name and swallowed, so one failing
        // callback cannot stop the scheduler task or other timers.
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Ошибка в партии на арене " + arena.name(), t);
            }
        };
    }

    public BukkitTask later(long ticks, Runnable r) {
        // A one-element array lets the lambda refer to its own task, which exists only after
        // runTaskLater returns; the task removes itself from the set when it runs, so the set only
        // ever holds pending work.
        BukkitTask[] ref = new BukkitTask[1];
        Runnable s = safe(r);
        ref[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            tasks.remove(ref[0]);
            s.run();
        }, Math.max(1, ticks));
        tasks.add(ref[0]);
        return ref[0];
    }

    public BukkitTask repeat(long delay, long period, Runnable r) {
        // The period is at least one tick and the delay never negative; repeating tasks stay in
        // the set until cancelFlow or until the caller cancels them.
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, safe(r), Math.max(0, delay), Math.max(1, period));
        tasks.add(t);
        return t;
    }

    private void cancelTasks() {
        // Cancels every tracked task and then empties the set.
        for (BukkitTask t : new ArrayList<>(tasks)) t.cancel();
        tasks.clear();
    }

    private void cancelFlow() {
        // Stops everything that drives the round (queued narration, the open vote, the timer,
        // music and scheduled tasks) but not the lobby ticker or the hologram.
        narrator.clear();
        if (vote != null) vote.cancel();
        vote = null;
        if (timer != null) timer.cancel();
        timer = null;
        music.stop();
        cancelTasks();
    }

    /**
     * Выполняет шаги последовательно. Каждый шаг получает {@code done} и должен
     * вызвать его по окончании. Если между шагами игра перестала идти — цепочка
     * обрывается, чтобы таймеры не «воскресили» завершённую игру.
     */
    private void runSteps(List<Consumer<Runnable>> steps, int index, Runnable done) {
        // Checked before every step, so a game that ended or was stopped while a step was running
        // does not continue.
        if (state != GameState.PLAYING) return;
        if (index >= steps.size()) {
            done.run();
            return;
        }
        // The step receives a continuation that runs the next index, so steps run one after
        // another only as each one calls done.
        steps.get(index).accept(() -> runSteps(steps, index + 1, done));
    }

    // ─────────────────────────────────────────────────────── lobby

    private int freeSeat() {
        // Returns the lowest seat index not taken by any participant, including those marked as
        // left. Example: with 5 seats and seats 0, 1 and 3 taken it returns 2; with all taken it
        // returns -1.
        Set<Integer> used = new HashSet<>();
        for (Participant p : participants.values()) used.add(p.seat());
        for (int i = 0; i < arena.seats().size(); i++) if (!used.contains(i)) return i;
        return -1;
    }

    public boolean hasFreeSeat() { return freeSeat() >= 0; }

    /** Добавляет игрока. Возвращает {@code false}, если игрока отклонило. */
    public boolean join(Player p) {
        // A full arena is refused before the player's inventory or snapshot is touched.
        int seat = freeSeat();
        if (seat < 0) {
            lang().send(p, "join.full");
            return false;
        }

        // если остался старый снимок — пытаемся его восстановить, а не перезаписывать
        if (plugin.snapshots().has(p.getUniqueId())) {
            // A snapshot left over from an earlier session is first restored by cleanup; if it is
            // still there afterwards the join is refused, because saving now would overwrite it.
            Leftovers.cleanup(plugin, p);
            if (plugin.snapshots().has(p.getUniqueId())) {
                lang().send(p, "join.snapshot-failed");
                return false;
            }
        }

        // Game items are removed before the snapshot is taken, so they are not saved into the
        // player's stored inventory.
        Leftovers.stripGameItems(p);
        // A failed save refuses the join before prepare clears the inventory, so the player keeps
        // their items.
        if (!plugin.snapshots().save(p)) {
            lang().send(p, "join.snapshot-failed");
            return false;
        }
        prepare(p);

        // Each new participant starts with the first configured death sound.
        Participant part = new Participant(p, seat, cfg().deathSounds().getFirst().id());
        participants.put(p.getUniqueId(), part);
        plugin.games().register(p.getUniqueId(), this);

        // Only the first joiner sets up the lobby: they become host, the hologram is spawned, the
        // once-a-second ticker starts after one second, and the playlist begins; later joiners
        // only start the music for themselves.
        boolean first = participants.size() == 1;
        if (first) {
            host = p.getUniqueId();
            state = GameState.WAITING;
            hologram.spawn(arena.hologram());
            ticker = Bukkit.getScheduler().runTaskTimer(plugin, safe(this::tick), 20L, 20L);
            music.startPlaylist();
        } else {
            music.playFor(p);
        }

        // The player is seated before the lobby items and pack are given, and Visibility.apply
        // runs last, once they are a participant.
        Seats.sit(this, part, p);
        GameItems.giveLobbyItems(p, isHost(part));
        sendPack(p, part);

        broadcast("lobby.joined", "name", p.getName(),
                "count", String.valueOf(participants.size()), "max", String.valueOf(arena.maxPlayers()));
        if (isHost(part)) lang().send(p, "lobby.you-are-host");
        updateHologram();
        Visibility.apply(this);
        return true;
    }

    /**
     * Resets the player to a neutral adventure-mode state after the snapshot was saved; health is
     * set to the MAX_HEALTH attribute value, or 20 when the attribute is missing.
     */
    private void prepare(Player p) {
        p.closeInventory();
        p.getInventory().clear();
        for (var e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setGameMode(GameMode.ADVENTURE);
        p.setAllowFlight(false);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(max != null ? max.getValue() : 20.0);
        p.setFoodLevel(20);
        p.setSaturation(20f);
        p.setFireTicks(0);
        p.setLevel(0);
        p.setExp(0f);
    }

    private void sendPack(Player p, Participant part) {
        // With packs disabled the player counts as loaded at once, so packsReady never waits for
        // them.
        if (!plugin.pack().enabled()) {
            part.packLoaded(true);
            return;
        }
        String url = plugin.pack().url();
        String sha1 = plugin.pack().sha1();
        // A hash that is not exactly 40 characters long is sent as an empty string instead.
        if (sha1 == null || sha1.length() != 40) sha1 = ""; // API принимает SHA-1 необязательным
        try {
            ResourcePackInfo info = ResourcePackInfo.resourcePackInfo(PackManager.PACK_ID, URI.create(url), sha1);
            ResourcePackRequest req = ResourcePackRequest.resourcePackRequest()
                    .packs(info)
                    .required(cfg().packRequired())
                    .replace(false)
                    .prompt(Lang.parse(cfg().packPrompt()))
                    .build();
            // The send time starts the pack timeout that lobbyTick checks; it is only set once the
            // request has been built.
            part.packSentAt(System.currentTimeMillis());
            p.sendResourcePacks(req);
        } catch (Exception e) {
            plugin.getLogger().warning("Не удалось отправить ресурспак: " + e.getMessage());
            // If the request cannot be built or sent, the player is marked loaded so one failed
            // send cannot stop the lobby from starting.
            part.packLoaded(true);
        }
    }

    /** Отклик клиента на ресурспак. */
    public void onPackStatus(Participant part, boolean loaded, boolean failed) {
        // A load success always counts. A failure removes the player only in the lobby and only if
        // their pack had not loaded already; a failure during a match is ignored.
        if (loaded) {
            part.packLoaded(true);
            send(part, "lobby.pack-loaded");
        } else if (failed && state.isLobby() && !part.packLoaded()) {
            send(part, "lobby.pack-failed");
            leave(part, false);
        }
    }

    private boolean packsReady() {
        // Counts every participant, so one player still loading holds back the start.
        for (Participant p : participants.values()) if (!p.packLoaded()) return false;
        return true;
    }

    private void tick() {
        // Runs once a second from the ticker; the lobby logic runs only in WAITING or COUNTDOWN,
        // the hologram is refreshed in every state.
        if (state.isLobby()) lobbyTick();
        updateHologram();
    }

    private void lobbyTick() {
        long now = System.currentTimeMillis();
        // игрок, не загрузивший пак вовремя, выбывает сам
        for (Participant p : new ArrayList<>(participants.values())) {
            // The map is copied because leave removes entries. Example: with a 30-second timeout,
            // a player whose pack is not loaded is removed once more than 30000 ms have passed
            // since it was sent.
            if (!p.packLoaded() && p.packSentAt() > 0
                    && now - p.packSentAt() > cfg().packTimeout() * 1000L) {
                send(p, "lobby.pack-timeout");
                leave(p, false);
            }
        }

        // If that removal emptied the lobby, reset has already set the state to EMPTY.
        if (!state.isLobby()) return; // во время leave() партия могла сброситься

        int n = participants.size();
        // Dropping below the minimum cancels a running countdown and a pending forced start.
        if (n < arena.minPlayers()) {
            if (state == GameState.COUNTDOWN) {
                state = GameState.WAITING;
                countdown = -1;
                forceStart = false;
                broadcast("lobby.countdown-reset", "min", String.valueOf(arena.minPlayers()));
            }
            return;
        }

        // The countdown starts on the first tick that has enough players.
        if (state == GameState.WAITING) {
            state = GameState.COUNTDOWN;
            countdown = cfg().lobbyCountdown();
            broadcast("lobby.countdown-start", "time", Util.time(countdown));
        }
        // A full arena cuts the countdown but never lengthens it. Example: with a 60-second lobby
        // countdown and a 10-second full countdown, filling up at 45 seconds left drops it to 10,
        // while filling up at 8 seconds left changes nothing.
        if (n >= arena.maxPlayers() && countdown > cfg().fullCountdown()) {
            countdown = cfg().fullCountdown();
            broadcast("lobby.full", "time", Util.time(countdown));
        }
        if (forceStart) countdown = 0;

        // The decrement happens before the check, so the tick sound and action bar show the values
        // 5 down to 1. Example: 6 becomes 5 and plays the sound; 1 becomes 0 and plays nothing.
        if (countdown > 0) {
            countdown--;
            if (countdown > 0 && countdown <= 5) {
                Util.play(onlinePlayers(), cfg().sound("countdown-tick", "minecraft:block.note_block.pling"),
                        Sound.Source.MASTER, 1f, 1f);
                for (Player p : onlinePlayers()) {
                    p.sendActionBar(lang().get("lobby.actionbar-countdown", "time", String.valueOf(countdown)));
                }
            }
        }

        // At zero the game starts only when every pack is loaded; otherwise the countdown stays at
        // 0 and each tick checks again, showing the waiting message until the packs are in or
        // their senders time out.
        if (countdown <= 0) {
            if (packsReady()) startGame();
            else for (Player p : onlinePlayers()) p.sendActionBar(lang().get("lobby.waiting-packs"));
        }
    }

    /** Принудительный запуск: отсчёт сразу обнуляется. */
    public void forceStart(Participant by) {
        // Only allowed in the lobby and only with enough players; it sets the countdown straight
        // to zero.
        if (!state.isLobby()) return;
        if (participants.size() < arena.minPlayers()) {
            send(by, "settings.not-enough", "min", String.valueOf(arena.minPlayers()));
            return;
        }
        forceStart = true;
        if (state == GameState.WAITING) state = GameState.COUNTDOWN;
        countdown = 0;
        broadcast("lobby.force-start", "name", by.name());
        // With all packs loaded, lobbyTick runs at once so the start does not wait for the next
        // tick; that call also applies the pack timeouts.
        if (!packsReady()) broadcast("lobby.waiting-packs-chat");
        else lobbyTick();
    }

    private void transferHost() {
        // Picks the lowest seat among players who have not left; with nobody left, host becomes
        // null and there is no announcement.
        Participant next = null;
        for (Participant p : participants.values()) {
            if (p.left()) continue;
            if (next == null || p.seat() < next.seat()) next = p;
        }
        host = next == null ? null : next.id();
        if (next == null) return;
        broadcast("lobby.new-host", "name", next.name());
        Player pl = next.player();
        // The settings item is handed over only in the lobby.
        if (pl != null && state.isLobby()) pl.getInventory().setItem(GameItems.SLOT_SETTINGS,
                GameItems.settingsItem());
    }

    public void settingsChanged() {
        updateHologram();
    }

    // ─────────────────────────────────────────────────────── leave

    /**
     * Убирает игрока из игры.
     *
     * @param quit {@code true}, когда источником является выход с сервера
     */
    public void leave(Participant p, boolean quit) {
        // What happens depends on the state: the lobby removes the player fully, PLAYING keeps
        // them as a left participant, FINAL only frees them, and EMPTY does nothing.
        Player pl = p.player();
        switch (state) {
            case WAITING, COUNTDOWN -> {
                // In the lobby the entry is removed, which frees the seat number for the next
                // join.
                participants.remove(p.id());
                plugin.games().unregister(p.id());
                Seats.removeSeat(p);
                if (pl != null) {
                    // A quitting player gets only the minimal cleanup; a player leaving while
                    // still online gets their whole state restored.
                    if (quit) cleanupQuit(p, pl);
                    else restore(p, pl);
                }
                broadcast("lobby.left", "name", p.name(),
                        "count", String.valueOf(participants.size()), "max", String.valueOf(arena.maxPlayers()));
                // The last player leaving ends the lobby through reset, which removes this game.
                if (participants.isEmpty()) {
                    reset();
                    return;
                }
                if (p.id().equals(host)) transferHost();
                updateHologram();
            }
            case PLAYING -> {
                // Read before marking left, so wasAlive is whether they were still in play.
                boolean wasAlive = p.active();
                p.left(true);
                plugin.games().unregister(p.id());
                // A living player who leaves dies with the cause for leaving and gets a ghost,
                // just like a killed player.
                if (wasAlive) {
                    markDead(p, "cause.left");
                    Seats.spawnGhost(this, p);
                    broadcast("game.left-alive", "name", p.label());
                } else {
                    broadcast("game.left-dead", "name", p.label());
                }
                Seats.removeSeat(p);
                if (pl != null) {
                    if (quit) cleanupQuit(p, pl);
                    else restore(p, pl);
                }
                Visibility.apply(this);

                // When no connected player remains, the match stops without a broadcast.
                if (present().isEmpty()) {
                    stop(null);
                    return;
                }
                // Only a living player's departure changes the counts that checkWin uses.
                if (wasAlive) {
                    Role.Team win = checkWin();
                    if (win != null) {
                        endGame(win);
                        return;
                    }
                    // вышедший говорящий или осуждённый сразу завершает свой таймер
                    if (speaker == p && timer != null) timer.finish();
                    else if (condemned == p && phase == Phase.LAST_WORD && timer != null) timer.finish();
                }
                // The player is also removed from the open vote's voters.
                if (vote != null) vote.removeVoter(p.id());
                updateHologram();
            }
            // During the final screen the entry stays, so the summary still shows them; cleanup
            // later skips left players.
            case FINAL -> {
                p.left(true);
                plugin.games().unregister(p.id());
                Seats.removeSeat(p);
                if (pl != null) {
                    if (quit) cleanupQuit(p, pl);
                    else restore(p, pl);
                }
            }
            default -> { }
        }
    }

    /** Минимальный сброс игрока, уже вышедшего с сервера: инвентарь и состояние не трогаем. */
    private void cleanupQuit(Participant p, Player pl) {
        // Only releases what the plugin holds for this player and hides the bars; the inventory
        // and snapshot are left untouched.
        p.allowDismount(true);
        plugin.voice().release(p.id());
        if (vote != null) vote.hideFor(pl);
        if (timer != null) timer.hideFor(pl);
        Leftovers.removeDeadEntry(pl.getName());
    }

    private void restore(Participant p, Player pl) {
        // The player is unseated first, then the game's visual effects, darkness, potion effects,
        // fire and title are removed.
        Seats.unseat(p, pl);
        pl.closeInventory();
        if (vote != null) vote.hideFor(pl);
        if (timer != null) timer.hideFor(pl);
        narrator.stopFor(pl);
        music.stopFor(pl);
        Visibility.undarken(pl);
        for (var e : pl.getActivePotionEffects()) pl.removePotionEffect(e.getType());
        pl.setVisualFire(TriState.NOT_SET);
        pl.clearTitle();
        Visibility.reset(pl);
        // Every valid ghost entity from this game is shown to the player again.
        for (Participant other : participants.values()) {
            for (Entity ghost : other.ghost()) {
                if (ghost.isValid()) pl.showEntity(plugin, ghost);
            }
        }
        pl.removeResourcePacks(PackManager.PACK_ID);
        plugin.voice().release(p.id());
        Leftovers.removeDeadEntry(pl.getName());
        // The snapshot is restored before game items are stripped once more, so no game item stays
        // in the restored inventory.
        plugin.snapshots().restoreIfPresent(pl);
        Leftovers.stripGameItems(pl);
    }

    private void reset() {
        // Lobby teardown when everyone has left; players were already restored one by one by
        // leave, so only the game's own objects are removed.
        cancelFlow();
        if (ticker != null) ticker.cancel();
        ticker = null;
        hologram.remove();
        state = GameState.EMPTY;
        phase = Phase.NONE;
        plugin.games().remove(this);
    }

    // ──────────────────────────────────────────────────── start

    private void startGame() {
        // Guards against a second start from a later tick or a forced start.
        if (!state.isLobby()) return;
        state = GameState.PLAYING;
        phase = Phase.ROULETTE;
        countdown = -1;
        forceStart = false;

        // The voice is fixed at the start and every inventory cleared of lobby items; everyone is
        // muted until the first discussion.
        voice = pickVoice();
        for (Participant p : participants.values()) {
            Player pl = p.player();
            if (pl != null) {
                pl.closeInventory();
                pl.getInventory().clear();
            }
            plugin.voice().setMuted(p.id(), true); // до дня говорить никто не может
        }

        // Roles are assigned before the roulette runs; the pool only lists the base roles plus the
        // extras enabled for this game.
        assignRoles();

        broadcast("game.started", "count", String.valueOf(participants.size()));
        updateHologram();

        List<Role> pool = new ArrayList<>(List.of(Role.CIVILIAN, Role.MAFIA));
        for (Role r : Role.EXTRAS) if (settings.extra(r)) pool.add(r);

        Roulette.run(this, pool, () -> {
            // After the roulette each connected player gets a role card in the held slot and a
            // private message with their role; the rules narration then leads into night 1.
            for (Participant p : participants.values()) {
                Player pl = p.player();
                if (pl == null || p.left()) continue;
                pl.getInventory().setItem(GameItems.SLOT_ROLE_CARD, GameItems.roleCard(p.role()));
                pl.getInventory().setHeldItemSlot(GameItems.SLOT_ROLE_CARD);
                send(p, "game.your-role", "role", p.role().component());
            }
            phase = Phase.RULES;
            narrator.say("rules", this::startNight);
        });
    }

    private String pickVoice() {
        // A configured voice chosen in settings is used if it still exists; otherwise one is
        // picked at random.
        List<PluginConfig.Voice> voices = cfg().voices();
        String chosen = settings.voice();
        if (chosen != null) {
            for (PluginConfig.Voice v : voices) if (v.id().equals(chosen)) return chosen;
        }
        return voices.get(RANDOM.nextInt(voices.size())).id();
    }

    private void assignRoles() {
        // Players are shuffled, and so are the roles, before they are paired by index.
        List<Participant> list = new ArrayList<>(participants.values());
        Collections.shuffle(list, RANDOM);
        int n = list.size();

        // The effective mafia count may be lower than the one set; a lower value is announced.
        int mafia = settings.effectiveMafia(n);
        if (mafia != settings.mafiaCount()) {
            broadcast("game.mafia-trimmed", "count", String.valueOf(mafia));
        }

        // лишние мирные роли отсекаются с конца списка
        List<Role> civExtras = new ArrayList<>();
        // Civilian extras are listed in a fixed order and cut from the end until they fit next to
        // the mafia. Example: 6 players, 2 mafia and all five extras on: 5 > 4, so BOMB is dropped
        // and the rest stay.
        for (Role r : List.of(Role.COMMISSAR, Role.DOCTOR, Role.MANIAC, Role.PUTANA, Role.BOMB)) {
            if (settings.extra(r)) civExtras.add(r);
        }
        List<String> dropped = new ArrayList<>();
        while (civExtras.size() > n - mafia) dropped.add(civExtras.removeLast().displayName());
        if (!dropped.isEmpty()) {
            broadcast("game.roles-trimmed", "roles", String.join(", ", dropped));
        }

        List<Role> roles = new ArrayList<>();
        // With DON enabled the don takes one of the mafia places. Example: 2 mafia gives DON plus
        // one MAFIA.
        if (settings.extra(Role.DON)) {
            roles.add(Role.DON);
            for (int i = 1; i < mafia; i++) roles.add(Role.MAFIA);
        } else {
            for (int i = 0; i < mafia; i++) roles.add(Role.MAFIA);
        }
        roles.addAll(civExtras);
        while (roles.size() < n) roles.add(Role.CIVILIAN);
        Collections.shuffle(roles, RANDOM);

        for (int i = 0; i < n; i++) list.get(i).role(roles.get(i));
    }

    // ──────────────────────────────────────────────────── night

    private void startNight() {
        // Night-scoped state is reset here, so targets from the previous night never carry over.
        if (state != GameState.PLAYING) return;
        night++;
        phase = Phase.NIGHT;
        awake.clear();
        awakeRole = null;
        mafiaSession = null;
        putanaTarget = healTarget = maniacTarget = donTarget = null;
        // All connected players are muted for the night, including dead ones.
        for (Participant p : present()) plugin.voice().setMuted(p.id(), true);
        updateHologram();

        narrator.say("night", () -> {
            // Only living players are darkened; dead players keep their sight and can watch the
            // night.
            for (Participant p : alive()) {
                Player pl = p.player();
                if (pl != null) Visibility.darken(pl);
            }
            Visibility.apply(this);
            runSteps(nightSteps(), 0, this::resolveNight);
        });
    }

    private boolean firstNight() { return night == 1; }

    /**
     * Night 1 has only the mafia step. Later the order is mafia, don, maniac, putana, doctor,
     * commissar: putana acts before doctor and commissar, so startAction can already block them;
     * the don and maniac act earlier, so their block applies only in resolveNight.
     */
    private List<Consumer<Runnable>> nightSteps() {
        List<Consumer<Runnable>> steps = new ArrayList<>();
        steps.add(done -> roleStep(Role.MAFIA, done));
        if (firstNight()) return steps; // в первую ночь просыпается только мафия

        if (hasRole(Role.DON)) steps.add(done -> roleStep(Role.DON, done));
        if (hasRole(Role.MANIAC)) steps.add(done -> roleStep(Role.MANIAC, done));
        if (hasRole(Role.PUTANA)) steps.add(done -> roleStep(Role.PUTANA, done));
        if (hasRole(Role.DOCTOR)) steps.add(done -> roleStep(Role.DOCTOR, done));
        if (hasRole(Role.COMMISSAR)) steps.add(done -> roleStep(Role.COMMISSAR, done));
        return steps;
    }

    private void roleStep(Role role, Runnable done) {
        narrator.say(role.id() + "-wake", () -> {
            // The mafia step wakes every living mafia role, the don included; every other step
            // wakes only living holders of that exact role.
            List<Participant> actors = new ArrayList<>();
            for (Participant p : alive()) {
                if (role == Role.MAFIA ? p.role().isMafia() : p.role() == role) actors.add(p);
            }
            awakeRole = role;
            awake.clear();
            for (Participant p : actors) {
                awake.add(p.id());
                Player pl = p.player();
                if (pl != null) Visibility.undarken(pl);
            }
            Visibility.apply(this);

            Runnable sleep = () -> sleepStep(role, done);
            // With no living actor the step still waits the normal action time, so a role's step
            // takes the same time whether or not its holder is alive.
            if (actors.isEmpty()) {
                waitTimer(cfg().nightActionTime(), "timer.night-role", role, sleep);
            } else {
                startAction(role, actors, sleep);
            }
        });
    }

    private void sleepStep(Role role, Runnable done) {
        // Only players who are still active are darkened again; someone who died or left during
        // the step is skipped.
        for (UUID id : awake) {
            Participant p = participants.get(id);
            if (p == null || !p.active()) continue;
            Player pl = p.player();
            if (pl != null) Visibility.darken(pl);
        }
        awake.clear();
        awakeRole = null;
        Visibility.apply(this);
        narrator.say(role.id() + "-sleep", done);
    }

    private void waitTimer(int seconds, String key, Role role, Runnable then) {
        // The bar is shown to every connected player; its callback clears the timer field before
        // continuing.
        timer = new BossTimer(this, seconds, BossBar.Color.PURPLE,
                rem -> lang().get(key, "role", role.displayName(), "time", Util.time(rem)),
                this::onlinePlayers, () -> {
                    timer = null;
                    then.run();
                }).start();
    }

    private List<Participant> viewersWith(List<Participant> actors) {
        // The night vote is shown to the actors plus every ghost, each added once.
        List<Participant> list = new ArrayList<>(actors);
        for (Participant d : dead()) if (!list.contains(d)) list.add(d);
        return list;
    }

    private boolean blocked(Participant p) {
        // Compares ids, so a player is blocked only when they are the putana's target.
        return putanaTarget != null && p != null && putanaTarget.id().equals(p.id());
    }

    private void startAction(Role role, List<Participant> actors, Runnable sleep) {
        int time = cfg().nightActionTime();
        Participant actor = actors.getFirst();
        List<Participant> alive = alive();

        switch (role.action()) {
            case MAFIA_KILL -> {
                List<String> team = new ArrayList<>();
                // Each mafia member sees the whole team, the don marked by name.
                for (Participant m : actors) {
                    team.add(m.label() + (m.role() == Role.DON ? " (" + Role.DON.displayName() + ")" : ""));
                }
                for (Participant m : actors) {
                    send(m, "night.mafia-team", "list", String.join(", ", team));
                }
                // Night 1 is only a meeting: no kill vote, just the meeting timer, so mafiaSession
                // stays null and nobody dies.
                if (firstNight()) {
                    for (Participant m : actors) send(m, "night.mafia-meet");
                    narrator.say("mafia-meet", null);
                    waitTimer(cfg().mafiaMeetTime(), "timer.mafia-meet", role, sleep);
                    return;
                }
                // Mafia can only target non-mafia players; the predicate checks the same rule for
                // each vote.
                List<Participant> candidates = alive.stream().filter(p -> !p.role().isMafia()).toList();
                vote = new VoteSession(this, VoteSession.Kind.MAFIA_KILL, "vote.title.mafia",
                        actors, candidates, (v, c) -> !c.role().isMafia(),
                        () -> viewersWith(actors), true, s -> {
                            vote = null;
                            mafiaSession = s;
                            notifyObservers("observer.mafia", "target", label(s.result()));
                            sleep.run();
                        });
                vote.start(time);
            }
            case DON_CHECK -> single(VoteSession.Kind.DON_CHECK, "vote.title.don", actor, alive, time, target -> {
                // The don's answer is not sent here; resolveNight sends it, so a block by the
                // putana can still cancel it.
                donTarget = target;
                if (target != null) send(actor, "night.don-chosen", "name", target.label());
                notifyObservers("observer.don", "target", label(target));
            }, sleep);
            case MANIAC_KILL -> single(VoteSession.Kind.MANIAC_KILL, "vote.title.maniac", actor, alive, time, target -> {
                maniacTarget = target;
                notifyObservers("observer.maniac", "target", label(target));
            }, sleep);
            case VISIT -> single(VoteSession.Kind.VISIT, "vote.title.putana", actor, alive, time, target -> {
                putanaTarget = target;
                if (target != null) send(actor, "night.putana-chosen", "name", target.label());
                notifyObservers("observer.putana", "target", label(target));
            }, sleep);
            case HEAL -> {
                // The putana has acted before this step, so a blocked doctor or commissar is told
                // at once and waits out the normal time without choosing.
                if (blocked(actor)) {
                    send(actor, "night.blocked-now");
                    waitTimer(time, "timer.night-role", role, sleep);
                    return;
                }
                single(VoteSession.Kind.HEAL, "vote.title.doctor", actor, alive, time, target -> {
                    healTarget = target;
                    if (target != null) send(actor, "night.doctor-chosen", "name", target.label());
                    notifyObservers("observer.doctor", "target", label(target));
                }, sleep);
            }
            case COMMISSAR_CHECK -> {
                if (blocked(actor)) {
                    send(actor, "night.blocked-now");
                    waitTimer(time, "timer.night-role", role, sleep);
                    return;
                }
                single(VoteSession.Kind.COMMISSAR_CHECK, "vote.title.commissar", actor, alive, time, target -> {
                    // The commissar learns whether the target is mafia, don included, straight
                    // away; no target sends the observers a separate message.
                    if (target != null) {
                        boolean mafia = target.role().isMafia();
                        send(actor, mafia ? "night.commissar-mafia" : "night.commissar-clean", "name", target.label());
                        notifyObservers("observer.commissar", "target", target.label(),
                                "result", lang().get(mafia ? "observer.is-mafia" : "observer.not-mafia"));
                    } else {
                        notifyObservers("observer.commissar-none");
                    }
                }, sleep);
            }
            default -> waitTimer(time, "timer.night-role", role, sleep);
        }
    }

    private Component label(Participant p) {
        // A null player is shown as the localized nobody text.
        return p == null ? lang().get("vote.nobody") : Component.text(p.label());
    }

    private void single(VoteSession.Kind kind, String titleKey, Participant actor, List<Participant> candidates,
                        int time, Consumer<Participant> onResult, Runnable sleep) {
        // Each single action has one voter and every living player as a candidate. Nobody may pick
        // themselves, except the doctor, who may heal themselves unless they also did so the night
        // before.
        vote = new VoteSession(this, kind, titleKey, List.of(actor), candidates,
                (v, c) -> {
                    if (kind == VoteSession.Kind.HEAL) {
                        return !c.id().equals(v.id()) || doctorSelfHealNight != night - 1;
                    }
                    return !c.id().equals(v.id());
                },
                () -> viewersWith(List.of(actor)), false, s -> {
                    vote = null;
                    onResult.accept(s.result());
                    sleep.run();
                });
        vote.start(time);
    }

    // ────────────────────────────────────────────── resolution

    private void resolveNight() {
        awake.clear();
        awakeRole = null;

        Participant putana = aliveWithRole(Role.PUTANA);
        // The visit counts only if the putana is still alive when the night is resolved.
        Participant visited = putana != null ? putanaTarget : null;

        Set<UUID> ignored = new HashSet<>();
        // The visited player's mafia vote is left out when the kill target is counted.
        if (visited != null) ignored.add(visited.id()); // голос того, к кому пришла путана, не учитывается
        Participant mafiaTarget = mafiaSession != null ? mafiaSession.result(ignored) : null;

        // A visited mafia member is told their vote was blocked only if they actually voted.
        if (visited != null && visited.role().isMafia() && mafiaSession != null
                && mafiaSession.votes().containsKey(visited.id())) {
            send(visited, "night.blocked-result");
        }

        Participant don = aliveWithRole(Role.DON);
        // The don hears yes only when the target is the commissar, and nothing but a block message
        // if the putana visited them.
        if (don != null && donTarget != null) {
            if (blocked(don)) send(don, "night.don-blocked");
            else send(don, donTarget.role() == Role.COMMISSAR ? "night.don-yes" : "night.don-no",
                    "name", donTarget.label());
        }

        Participant maniac = aliveWithRole(Role.MANIAC);
        Participant maniacKill = null;
        // A blocked maniac's kill is cancelled and the maniac is told.
        if (maniac != null && maniacTarget != null) {
            if (blocked(maniac)) send(maniac, "night.blocked-result");
            else maniacKill = maniacTarget;
        }

        Participant doctor = aliveWithRole(Role.DOCTOR);
        // The heal counts only if the doctor is alive and not blocked; a self-heal records the
        // night for the rule in single.
        Participant heal = doctor != null && !blocked(doctor) ? healTarget : null;
        if (heal != null && doctor != null && heal.id().equals(doctor.id())) doctorSelfHealNight = night;

        Map<Participant, String> deaths = new LinkedHashMap<>();
        boolean savedSomeone = false;

        // A healed target is saved. When mafia and maniac pick the same unhealed player,
        // putIfAbsent keeps one entry with the mafia cause.
        if (mafiaTarget != null && mafiaTarget.active()) {
            if (mafiaTarget == heal) savedSomeone = true;
            else deaths.put(mafiaTarget, "cause.mafia");
        }
        if (maniacKill != null && maniacKill.active()) {
            if (maniacKill == heal) savedSomeone = true;
            else deaths.putIfAbsent(maniacKill, "cause.maniac");
        }

        if (putana != null && visited != null) {
            // путана была у жертвы мафии и погибает вместе с ней
            if (visited == mafiaTarget && deaths.containsKey(visited) && putana != heal) {
                deaths.putIfAbsent(putana, "cause.putana");
            }
            // гибель путаны уносит и того, у кого она была, если его не вылечили
            if (deaths.containsKey(putana) && visited != heal && visited.active()) {
                deaths.putIfAbsent(visited, "cause.putana-visit");
            }
        }

        // Observers learn someone was saved, not who.
        if (savedSomeone) notifyObservers("observer.saved");
        morning(deaths);
    }

    private void morning(Map<Participant, String> deaths) {
        // Players are undarkened only after the day narration; night 1 goes straight to discussion
        // with no report.
        phase = Phase.MORNING;
        updateHologram();
        narrator.say("day", () -> {
            for (Player p : onlinePlayers()) Visibility.undarken(p);
            Visibility.apply(this);

            if (night == 1) {
                broadcast("morning.first-day");
                startDiscussion();
                return;
            }
            narrator.say("night-results", () -> heartbeat(() -> {
                List<Participant> victims = new ArrayList<>();
                // Victims are filtered again because a player may have left, and so already died,
                // during the narration.
                for (Participant p : deaths.keySet()) if (p.active()) victims.add(p);

                if (victims.isEmpty()) {
                    titleAll(lang().get("morning.nobody-title"), Component.empty(), 4);
                    broadcast("morning.nobody");
                    narrator.say("nobody-killed", this::afterMorning);
                    return;
                }
                String names = String.join(", ", victims.stream().map(Participant::label).toList());
                titleAll(lang().get(victims.size() == 1 ? "morning.killed-title" : "morning.killed-many-title"),
                        Component.text(names, NamedTextColor.RED), 4);
                broadcast(victims.size() == 1 ? "morning.killed" : "morning.killed-many", "names", names);

                // The next step waits for the victims narration plus every kill effect. Example: 2
                // victims give a count of 3, so afterMorning runs only after the third callback.
                int[] left = {victims.size() + 1};
                Runnable part = () -> {
                    if (--left[0] == 0) afterMorning();
                };
                narrator.say("victims", part);
                for (Participant v : victims) kill(v, deaths.get(v), part);
            }));
        });
    }

    private void afterMorning() {
        // The win check comes after the night's deaths and before discussion.
        Role.Team win = checkWin();
        if (win != null) {
            endGame(win);
            return;
        }
        startDiscussion();
    }

    /** Звук сердцебиения и темнота на заданное в конфиге число секунд, затем {@code then}. */
    private void heartbeat(Runnable then) {
        // Darkness lasts one second (20 ticks) longer than the wait and is removed when the wait
        // ends; the heartbeat sound plays every 18 ticks. Example: 3 seconds gives 80 ticks of
        // darkness and a 60-tick wait.
        int secs = cfg().heartbeat();
        for (Player p : onlinePlayers()) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, secs * 20 + 20, 0, false, false, false));
        }
        String sound = cfg().sound("heartbeat", "minecraft:entity.warden.heartbeat");
        BukkitTask beat = repeat(0, 18L, () -> Util.play(onlinePlayers(), sound, Sound.Source.MASTER, 1f, 1f));
        later(secs * 20L, () -> {
            beat.cancel();
            for (Player p : onlinePlayers()) p.removePotionEffect(PotionEffectType.DARKNESS);
            then.run();
        });
    }

    // ───────────────────────────────────────────── discussion

    private void startDiscussion() {
        phase = Phase.DISCUSSION;
        updateHologram();
        narrator.say("discussion", () -> {
            // Free mode unmutes every living player for one shared timer; turns mode gives each
            // living player a turn in seat order.
            if (!cfg().turnsMode()) {
                for (Participant p : alive()) plugin.voice().setMuted(p.id(), false);
                broadcast("discussion.free", "time", Util.time(settings.discussion()));
                timer = new BossTimer(this, settings.discussion(), BossBar.Color.GREEN,
                        rem -> lang().get("timer.discussion", "time", Util.time(rem)),
                        this::onlinePlayers, () -> {
                            timer = null;
                            afterDiscussion();
                        }).start();
            } else {
                broadcast("discussion.turns");
                runTurns(alive(), 0);
            }
        });
    }

    private void runTurns(List<Participant> order, int i) {
        // Each turn is started by the previous turn's timer callback, so the check stops the chain
        // once the game ends.
        if (state != GameState.PLAYING) return;
        if (i >= order.size()) {
            speaker = null;
            afterDiscussion();
            return;
        }
        Participant p = order.get(i);
        // Players who died or left after the order was taken are skipped without a timer.
        if (!p.active()) {
            runTurns(order, i + 1);
            return;
        }
        speaker = p;
        // Every connected participant except the speaker is muted, ghosts included.
        for (Participant other : present()) plugin.voice().setMuted(other.id(), other != p);
        broadcast("discussion.turn", "name", p.label());
        timer = new BossTimer(this, cfg().turnTime(), BossBar.Color.YELLOW,
                rem -> lang().get("timer.turn", "name", p.label(), "time", Util.time(rem)),
                this::onlinePlayers, () -> {
                    timer = null;
                    // The speaker is muted again when the turn ends, unless they left.
                    if (!p.left()) plugin.voice().setMuted(p.id(), true);
                    runTurns(order, i + 1);
                }).start();
    }

    /** Текущий говорящий может сам закончить свой ход. */
    public void skipTurn(Participant p) {
        // Only the current speaker, or the condemned during their last word, can end their own
        // timer early.
        if (phase == Phase.DISCUSSION && speaker == p && timer != null) timer.finish();
        else if (phase == Phase.LAST_WORD && condemned == p && timer != null) timer.finish();
        else send(p, "discussion.cant-skip");
    }

    private void afterDiscussion() {
        speaker = null;
        // The first day has no vote: everyone is muted and night 2 begins.
        if (night == 1) {
            for (Participant p : present()) plugin.voice().setMuted(p.id(), true);
            broadcast("discussion.no-vote-first-day");
            startNight();
            return;
        }
        startVoting();
    }

    private void startVoting() {
        speaker = null;
        for (Participant p : present()) plugin.voice().setMuted(p.id(), true);
        phase = Phase.VOTING;
        updateHologram();
        narrator.say("voting", () -> {
            List<Participant> alive = alive();
            // Every living player votes for any other living player; all connected participants
            // can see the vote.
            vote = new VoteSession(this, VoteSession.Kind.DAY, "vote.title.day", alive, alive,
                    (v, c) -> !v.id().equals(c.id()), this::present, true, s -> {
                        vote = null;
                        Participant r = s.result();
                        // No result means no execution, and the next night begins.
                        if (r == null) {
                            broadcast("vote.day-none");
                            narrator.say("no-execution", this::startNight);
                        } else {
                            broadcast("vote.day-result", "name", r.label(), "count", String.valueOf(s.count(r)));
                            lastWord(r);
                        }
                    });
            vote.start(settings.voteTime());
        });
    }

    private void lastWord(Participant r) {
        condemned = r;
        int secs = cfg().lastWord();
        // With last words disabled, or the condemned already gone, execution starts at once.
        if (secs <= 0 || !r.active()) {
            execute(r);
            return;
        }
        phase = Phase.LAST_WORD;
        narrator.say("last-word", () -> {
            // Only the condemned is unmuted, and is muted again when the timer ends unless they
            // left.
            plugin.voice().setMuted(r.id(), false);
            broadcast("execution.last-word", "name", r.label(), "time", Util.time(secs));
            timer = new BossTimer(this, secs, BossBar.Color.WHITE,
                    rem -> lang().get("timer.last-word", "name", r.label(), "time", Util.time(rem)),
                    this::onlinePlayers, () -> {
                        timer = null;
                        if (!r.left()) plugin.voice().setMuted(r.id(), true);
                        execute(r);
                    }).start();
        });
    }

    private void execute(Participant r) {
        phase = Phase.EXECUTION;
        heartbeat(() -> {
            titleAll(lang().get("execution.title"), Component.text(r.label(), NamedTextColor.RED), 4);
            broadcast("execution.chat", "name", r.label());

            // Execution goes on only when both the narration and the kill effect have finished.
            int[] left = {2};
            Runnable part = () -> {
                if (--left[0] > 0) return;
                // The bomb's revenge needs the executed bomb to be dead and still connected;
                // otherwise the round goes on normally.
                if (r.role() == Role.BOMB && !r.left() && !r.alive()) bombRevenge(r);
                else afterExecution();
            };
            narrator.say("execution", part);
            kill(r, "cause.executed", part);
        });
    }

    private void bombRevenge(Participant bomb) {
        narrator.say("bomb", () -> {
            List<Participant> candidates = alive();
            // Without living candidates, or if the bomb left during the narration, there is no
            // revenge.
            if (candidates.isEmpty() || bomb.left()) {
                afterExecution();
                return;
            }
            send(bomb, "bomb.choose");
            // The dead bomb picks any living player, the predicate allows everyone, and all
            // connected participants see the vote.
            vote = new VoteSession(this, VoteSession.Kind.BOMB, "vote.title.bomb", List.of(bomb), candidates,
                    (v, c) -> true, this::present, false, s -> {
                        vote = null;
                        Participant t = s.result();
                        if (t == null) {
                            broadcast("bomb.none", "name", bomb.label());
                            afterExecution();
                            return;
                        }
                        broadcast("bomb.boom", "name", bomb.label(), "target", t.label());
                        kill(t, "cause.bomb", this::afterExecution);
                    });
            vote.start(cfg().bombTime());
        });
    }

    private void afterExecution() {
        // condemned is cleared before the win check.
        condemned = null;
        Role.Team win = checkWin();
        if (win != null) {
            endGame(win);
            return;
        }
        startNight();
    }

    // ───────────────────────────────────── deaths & results

    private void markDead(Participant p, String causeKey) {
        // The cause text is built now with the current night number. Players are muted and added
        // to the dead team by name, and the role is announced when the reveal setting is on.
        p.alive(false);
        p.deathCause(lang().get(causeKey, "night", String.valueOf(night)));
        plugin.voice().setMuted(p.id(), true);
        Leftovers.deadTeam().addEntry(p.name());
        if (settings.revealRole()) {
            broadcast("game.role-revealed", "name", p.label(), "role", p.role().component());
        }
        updateHologram();
    }

    private void kill(Participant p, String causeKey, Runnable after) {
        // An already inactive player is not killed again; the continuation still runs so callers
        // counting callbacks are not left waiting.
        if (!p.active()) {
            after.run();
            return;
        }
        markDead(p, causeKey);
        // After death the ghost is spawned and a connected player gets the leave item and their
        // sight back.
        Runnable finish = () -> {
            Seats.spawnGhost(this, p);
            Visibility.apply(this);
            Player pl = p.player();
            if (pl != null && !p.left()) {
                pl.getInventory().setItem(GameItems.SLOT_LEAVE, GameItems.leaveItem());
                Visibility.undarken(pl);
                lang().send(pl, "game.you-died");
            }
            after.run();
        };
        // The death effect runs only for an online player; otherwise the death completes at once.
        if (p.player() != null) DeathFx.play(this, p, finish);
        else finish.run();
    }

    // ───────────────────────────────────────────────── endgame

    public Role.Team checkWin() {
        // Counts are taken over active players. A living maniac with two or fewer players left
        // wins alone; no mafia and no maniac means the civilians win; without a maniac, mafia wins
        // once it equals or outnumbers the rest. Example: 4 alive with 2 mafia means mafia wins, 5
        // alive with 2 mafia goes on, and 3 alive as 2 mafia plus the maniac goes on.
        List<Participant> alive = alive();
        int total = alive.size();
        int mafia = 0;
        boolean maniac = false;
        for (Participant p : alive) {
            if (p.role().isMafia()) mafia++;
            if (p.role() == Role.MANIAC) maniac = true;
        }
        if (maniac && total <= 2) return Role.Team.SOLO;
        if (mafia == 0 && !maniac) return Role.Team.CIVILIANS;
        if (!maniac && mafia >= total - mafia) return Role.Team.MAFIA;
        return null;
    }

    private void endGame(Role.Team winner) {
        // Runs only once, from PLAYING; all flow is cancelled before the final screen begins.
        if (state != GameState.PLAYING) return;
        cancelFlow();
        state = GameState.FINAL;
        phase = Phase.NONE;
        awake.clear();
        awakeRole = null;
        speaker = null;
        condemned = null;

        String key = switch (winner) {
            case CIVILIANS -> "civilians";
            case MAFIA -> "mafia";
            case SOLO -> "maniac";
        };

        for (Participant p : participants.values()) {
            // Everyone is unmuted and undarkened for the final screen.
            plugin.voice().setMuted(p.id(), false);
            Player pl = p.player();
            if (pl != null && !p.left()) {
                Visibility.undarken(pl);
                pl.removePotionEffect(PotionEffectType.DARKNESS);
            }
        }
        Visibility.apply(this);

        titleAll(lang().get("final.title." + key), lang().get("final.subtitle"), 6);
        final long finalStart = System.currentTimeMillis();
        narrator.say("win-" + key, () -> narrator.say("end", () -> {
            // Narration time in milliseconds divided by 50 gives ticks, so cleanup comes finalTime
            // seconds after the final began but at least one second after the narration. Example:
            // 15 seconds with 9 seconds of narration waits 300 - 180 = 120 ticks.
            long elapsed = (System.currentTimeMillis() - finalStart) / 50L;
            later(Math.max(20L, cfg().finalTime() * 20L - elapsed), this::cleanup);
        }));
        music.play("final");
        fireworks();

        // The summary lists everyone in seat order, left players included, with alive or their
        // cause of death.
        List<Participant> all = new ArrayList<>(participants.values());
        all.sort(Comparator.comparingInt(Participant::seat));
        List<Component> lines = new ArrayList<>();
        lines.add(lang().get("final.header", "winner", lang().get("final.team." + key)));
        for (Participant p : all) {
            Component status = p.alive() ? lang().get("final.alive")
                    : (p.deathCause() == null ? Component.empty() : p.deathCause());
            lines.add(lang().get("final.line",
                    "name", p.label(), "role", p.role().component(), "status", status));
        }
        Component summary = Component.join(JoinConfiguration.newlines(), lines);
        for (Player p : onlinePlayers()) p.sendMessage(summary);

        updateHologram();
    }

    private void fireworks() {
        // Without a table centre or world, no fireworks are shown.
        Location center = arena.tableCenter();
        if (center == null || center.getWorld() == null) return;
        Color[] colors = {Color.RED, Color.ORANGE, Color.YELLOW, Color.AQUA, Color.FUCHSIA, Color.WHITE, Color.LIME};
        // Six fireworks, 10 ticks apart, each up to one block off centre horizontally and three
        // blocks up, with random type and colours. Each is tagged with the plugin's entity key,
        // not persistent, and detonated 12 ticks after spawning.
        for (int i = 0; i < 6; i++) {
            later(10L * i + 1, () -> {
                Location l = center.clone().add(RANDOM.nextDouble() * 2 - 1, 3, RANDOM.nextDouble() * 2 - 1);
                Firework fw = l.getWorld().spawn(l, Firework.class, f -> {
                    f.setPersistent(false);
                    f.getPersistentDataContainer().set(plugin.keys().entity, PersistentDataType.STRING, "firework");
                    FireworkMeta meta = f.getFireworkMeta();
                    meta.addEffect(FireworkEffect.builder()
                            .with(FireworkEffect.Type.values()[RANDOM.nextInt(FireworkEffect.Type.values().length)])
                            .withColor(colors[RANDOM.nextInt(colors.length)], colors[RANDOM.nextInt(colors.length)])
                            .withFade(Color.WHITE)
                            .flicker(RANDOM.nextBoolean())
                            .trail(true)
                            .build());
                    meta.setPower(1);
                    f.setFireworkMeta(meta);
                });
                later(12L, fw::detonate);
            });
        }
    }

    private void cleanup() {
        // Left players were already restored and unregistered by leave; the voice, seat and ghost
        // are still released for every participant.
        cancelFlow();
        if (ticker != null) ticker.cancel();
        ticker = null;
        // игроки могли выйти с сервера прямо во время финальной анимации — уже не трогаем
        for (Participant p : participants.values()) {
            if (!p.left()) {
                Player pl = p.player();
                if (pl != null) restore(p, pl);
                plugin.games().unregister(p.id());
            }
            plugin.voice().release(p.id());
            Seats.removeSeat(p);
            Seats.removeGhost(p);
        }
        participants.clear();
        hologram.remove();
        state = GameState.EMPTY;
        phase = Phase.NONE;
        plugin.games().remove(this);
    }

    /** Принудительная остановка партии. */
    public void stop(String reasonKey) {
        // Broadcasts the reason, if any, then cleans up the same way as after a normal final.
        if (reasonKey != null) broadcast(reasonKey);
        cleanup();
    }

    // ──────────────────────────────────────────────── voting io

    public void handleVote(Participant p, int number) {
        // Votes outside an open session are refused; otherwise the error key the session returns,
        // if any, is sent to the voter.
        if (vote == null || vote.finished()) {
            send(p, "vote.none");
            return;
        }
        String err = vote.vote(p, number);
        if (err != null) send(p, err);
    }

    public boolean canChat(Participant p) {
        // Outside a match chat is free; dead players never chat; living players chat only during
        // discussion, or as the condemned during their last word.
        if (state != GameState.PLAYING) return true;
        if (!p.alive()) return false;
        return phase == Phase.DISCUSSION || (phase == Phase.LAST_WORD && p == condemned);
    }

    // ─────────────────────────────────────────────── hologram

    public void updateHologram() {
        // Does nothing until the first join spawns the hologram.
        if (!hologram.exists()) return;
        List<Component> lines = new ArrayList<>();
        lines.add(lang().get("hologram.title"));
        lines.add(statusLine());
        lines.add(lang().get("hologram.separator"));

        List<Participant> list = new ArrayList<>(participants.values());
        list.sort(Comparator.comparingInt(Participant::seat));
        for (Participant p : list) {
            // In the lobby every player is shown as alive, and only there does the host get a
            // marker.
            Component line = lang().get(p.alive() || state.isLobby() ? "hologram.player" : "hologram.player-dead",
                    "number", String.valueOf(p.number()), "name", p.name());
            if (isHost(p) && state.isLobby()) line = line.append(lang().get("hologram.host"));
            lines.add(line);
        }
        hologram.update(lines);
    }

    private Component statusLine() {
        return switch (state) {
            case WAITING -> lang().get("hologram.waiting",
                    "count", String.valueOf(participants.size()),
                    "min", String.valueOf(arena.minPlayers()),
                    "max", String.valueOf(arena.maxPlayers()));
            case COUNTDOWN -> {
                // A countdown at zero that is waiting for packs shows the packs line instead of
                // the time.
                if (countdown <= 0 && !packsReady()) yield lang().get("hologram.packs");
                yield lang().get("hologram.countdown", "time", Util.time(Math.max(0, countdown)));
            }
            case PLAYING -> {
                // Roulette and rules show the start text, night shows the night number, and every
                // other phase shows the day text with the same number.
                String ph = switch (phase) {
                    case ROULETTE, RULES -> lang().raw("hologram.phase-start");
                    case NIGHT -> lang().raw("hologram.phase-night").replace("<n>", String.valueOf(night));
                    default -> lang().raw("hologram.phase-day").replace("<n>", String.valueOf(night));
                };
                yield lang().get("hologram.playing",
                        "phase", Lang.parse(ph),
                        "alive", String.valueOf(alive().size()),
                        "total", String.valueOf(participants.size()));
            }
            case FINAL -> lang().get("hologram.final");
            default -> Component.empty();
        };
    }

    public Component arenaName() {
        // The arena name with italics turned off.
        return Component.text(arena.name()).decoration(TextDecoration.ITALIC, false);
    }
}

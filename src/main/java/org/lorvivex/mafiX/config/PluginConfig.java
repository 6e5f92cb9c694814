package org.lorvivex.mafiX.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Обёртка над {@code config.yml}: тайминги, реплики диктора, музыка, шрифты, звуки, ресурс-пак.
 * Тексты сообщений — в {@link Lang}.
 */
public final class PluginConfig {

    private final FileConfiguration c;

    /** Реплика диктора: длительности и тексты по голосам и/или общие (duration + text). */
    public record NarratorLine(String sound, Map<String, Integer> durations, Integer commonDuration,
                               Map<String, String> texts, String commonText) {
        /** Звук под голос: {voice} заменяется id голоса. */
        public String sound(String voice) { return sound == null ? "" : sound.replace("{voice}", voice == null ? "" : voice); }
        /** Длительность для данного голоса, с откатом: свой → общий → любой → 3. */
        public int duration(String voice) {
            Integer d = voice == null ? null : durations.get(voice);
            if (d == null) d = commonDuration;
            // The maps are LinkedHashMaps, so "any" means the first voice in config order. Entries
            // from the duration section come before per-voice children.
            if (d == null && !durations.isEmpty()) d = durations.values().iterator().next();
            // A configured value is floored at 1, so 0 or a negative value plays for 1. With no
            // value at all the duration is 3.
            return d == null ? 3 : Math.max(1, d);
        }
        /** Subtitle реплики для данного голоса с откатом: свой → общий → любой → пусто. */
        public String text(String voice) {
            String t = voice == null ? null : texts.get(voice);
            if (t == null) t = commonText;
            if (t == null && !texts.isEmpty()) t = texts.values().iterator().next();
            return t == null ? "" : t;
        }
    }

    /** Голос диктора: id (ключ в звуках) и понятное имя. */
    public record Voice(String id, String name) {}
    /** Музыкальный трек: звук и длительность. */
    public record MusicTrack(String sound, double duration) {}
    /** Звук смерти: id и понятное имя. */
    public record DeathSound(String id, String name) {}

    private final Map<String, NarratorLine> narrator = new HashMap<>();
    private final Map<String, MusicTrack> music = new HashMap<>();
    private final List<MusicTrack> playlist = new ArrayList<>();
    private final List<DeathSound> deathSounds = new ArrayList<>();
    private final List<Voice> voices = new ArrayList<>();
    private final Set<String> warnedMissing = new HashSet<>();
    private final JavaPlugin plugin;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.c = plugin.getConfig();
        ConfigurationSection ns = c.getConfigurationSection("narrator");
        if (ns != null) {
            for (String key : ns.getKeys(false)) {
                ConfigurationSection s = ns.getConfigurationSection(key);
                if (s == null) continue;
                narrator.put(key, parseLine(key, s));
            }
        }
        // Голоса диктора (id + понятное имя).
        for (Map<?, ?> m : c.getMapList("narrator-voices")) {
            Object id = m.get("id");
            if (id == null) continue;
            Object name = m.get("name");
            voices.add(new Voice(String.valueOf(id), name == null ? String.valueOf(id) : String.valueOf(name)));
        }
        // The fallback keeps voices() non-empty even when narrator-voices is missing or has no
        // ids.
        if (voices.isEmpty()) voices.add(new Voice("voice1", "Голос 1"));
        // Плейлист музыки; треки без длительности пропускаются.
        for (Map<?, ?> m : c.getMapList("music.playlist")) {
            Object snd = m.get("sound");
            Object dur = m.get("duration");
            if (snd == null || String.valueOf(snd).isBlank()) continue;
            // A missing or non-numeric duration becomes 0, so the track is skipped with a warning.
            double d = dur instanceof Number n ? n.doubleValue() : 0;
            if (d <= 0) {
                plugin.getLogger().warning("music.playlist: у трека " + snd + " не задана длительность — пропущен");
                continue;
            }
            playlist.add(new MusicTrack(String.valueOf(snd), d));
        }
        ConfigurationSection ms = c.getConfigurationSection("music");
        if (ms != null) {
            // Only subsections become named tracks. The playlist list and scalar keys such as
            // volume are not sections and are skipped. Unlike the playlist, a duration of 0 is
            // kept here.
            for (String key : ms.getKeys(false)) {
                ConfigurationSection s = ms.getConfigurationSection(key);
                if (s == null) continue;
                music.put(key, new MusicTrack(s.getString("sound", ""), s.getDouble("duration", 0)));
            }
        }
        // Звуки смерти (id + понятное имя).
        for (Map<?, ?> m : c.getMapList("death-sounds")) {
            Object id = m.get("id");
            Object name = m.get("name");
            if (id != null) deathSounds.add(new DeathSound(String.valueOf(id),
                    name == null ? String.valueOf(id) : String.valueOf(name)));
        }
        // The same fallback keeps deathSounds() non-empty.
        if (deathSounds.isEmpty()) deathSounds.add(new DeathSound("minecraft:entity.wither.death", "Иссушитель"));
    }

    private static NarratorLine parseLine(String key, ConfigurationSection s) {
        // The default sound is built from the key with hyphens turned into underscores. For
        // example, key night-start gives mafia:narrator.{voice}.night_start.
        String sound = s.getString("sound", "mafia:narrator.{voice}." + key.replace('-', '_'));
        Map<String, Integer> durations = new LinkedHashMap<>();
        Map<String, String> texts = new LinkedHashMap<>();
        Integer commonDuration = null;
        ConfigurationSection ds = s.getConfigurationSection("duration");
        // A duration given as a section is a per-voice map, and a scalar is the common value.
        // Non-numeric entries read as 3.
        if (ds != null) {
            for (String v : ds.getKeys(false)) durations.put(v, ds.getInt(v, 3));
        } else if (s.contains("duration")) {
            commonDuration = s.getInt("duration", 3);
        }
        String commonText = s.isString("text") ? s.getString("text") : null;
        for (String child : s.getKeys(false)) {
            ConfigurationSection vs = s.getConfigurationSection(child);
            // Every child section except duration is treated as a voice id. Its duration is put
            // after the duration section, so it overrides the same voice there.
            if (vs == null || child.equals("duration")) continue;
            if (vs.contains("duration")) durations.put(child, vs.getInt("duration", 3));
            if (vs.isString("text")) texts.put(child, vs.getString("text"));
        }
        return new NarratorLine(sound, durations, commonDuration, texts, commonText);
    }

    // ---- тайминги ----
    public int lobbyCountdown() { return Math.max(1, c.getInt("lobby.countdown", 60)); }
    public int fullCountdown()  { return Math.max(1, c.getInt("lobby.full-countdown", 10)); }
    public int defaultMinPlayers() { return Math.max(1, c.getInt("lobby.min-players", 5)); }
    /** Таймаут ожидания ресурс-пака в лобби (не меньше 5). */
    public int packTimeout() { return Math.max(5, c.getInt("lobby.pack-timeout", 60)); }
    /**
     * Each timing is floored. For example, a discussion of 5 runs for 10 seconds.
     */
    public int discussion()     { return Math.max(10, c.getInt("game.discussion", 120)); }
    /** true — обсуждение по очереди (game.discussion-mode: turns). */
    public boolean turnsMode() { return "turns".equalsIgnoreCase(c.getString("game.discussion-mode", "free")); }
    public int turnTime()       { return Math.max(5, c.getInt("game.turn-time", 30)); }
    public int voteTime()       { return Math.max(5, c.getInt("game.vote-time", 30)); }
    public int lastWord()       { return Math.max(0, c.getInt("game.last-word", 15)); }
    public boolean revealRoleOnDeath() { return c.getBoolean("game.reveal-role-on-death", false); }
    public int nightActionTime(){ return Math.max(5, c.getInt("game.night-action-time", 30)); }
    public int mafiaMeetTime()  { return Math.max(3, c.getInt("game.mafia-meet-time", 15)); }
    public int bombTime()       { return Math.max(5, c.getInt("game.bomb-time", 15)); }
    public int heartbeat()      { return Math.max(1, c.getInt("game.heartbeat", 6)); }
    public int deathEffectTime(){ return Math.max(1, c.getInt("game.death-effect-time", 3)); }
    public int finalTime()      { return Math.max(3, c.getInt("game.final-time", 10)); }
    public int rouletteTime()   { return Math.max(2, c.getInt("game.roulette-time", 5)); }
    public int defaultMafia()   { return Math.max(1, c.getInt("game.default-mafia", 1)); }
    /** Сколько пустых строк отправить для очистки чата (0..200). */
    public int chatClearLines() { return Math.max(0, Math.min(200, c.getInt("chat.clear-lines", 100))); }
    public double seatHeight()  { return c.getDouble("seats.height-offset", 0.5); }

    // ---- шрифты ----
    /** Шрифт (пусто — шрифт по умолчанию). */
    public String font()        { return c.getString("font", ""); }

    /** Символ ночной маски в ресурс-паке. */
    public String overlayChar() { return c.getString("night-overlay.char", "\ue000"); }
    /** Шрифт, из которого грузится символ ночной маски. */
    public String overlayFont() { return c.getString("night-overlay.font", "mafia:overlay"); }

    // ---- resource pack ----
    /** Режим раздачи пака (по умолчанию {@code builtin}), в нижнем регистре. */
    public String packMode()        { return c.getString("resource-pack.mode", "builtin").trim().toLowerCase(Locale.ROOT); }
    /** Порт встроенного хостинга пака. */
    public int packPort()           { return c.getInt("resource-pack.host.port", 8090); }
    /** Адрес, на котором слушает сервер раздачи; 0.0.0.0 — все интерфейсы. */
    public String packBind()        { return c.getString("resource-pack.host.bind", "0.0.0.0"); }
    /** Публичный адрес, по которому пак отдаётся клиенту. */
    public String packPublicAddress() { return c.getString("resource-pack.host.public-address", ""); }
    /** Отдавать свой файл пака вместо встроенного. */
    public boolean packUseCustomFile() { return c.getBoolean("resource-pack.use-custom-file", false); }
    public String packUrl()         { return c.getString("resource-pack.url", ""); }
    public String packSha1()        { return c.getString("resource-pack.sha1", ""); }
    /** Обязателен ли пак (по умолчанию да). */
    public boolean packRequired()   { return c.getBoolean("resource-pack.required", true); }
    /** Текст-приглашение, которое клиент показывает в окне согласия на пак. */
    public String packPrompt()      { return c.getString("resource-pack.prompt", ""); }
    /** Похож ли URL пака на рабочий: http(s) и без плейсхолдеров вида {@code ...}. */
    public boolean packUrlValid() {
        String url = packUrl();
        // Only http or https URLs count, and any "..." in the URL marks it as not yet filled in.
        return url != null && !url.isBlank() && !url.contains("...")
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Реплика диктора по ключу; нет записи — пустая, с однократным предупреждением в лог. */
    public NarratorLine narrator(String key) {
        NarratorLine line = narrator.get(key);
        if (line == null) {
            // Set.add returns false for a key already seen, so each missing key is logged once. A
            // fresh empty line is still returned on every call.
            if (warnedMissing.add(key)) {
                plugin.getLogger().warning("В config.yml нет реплики диктора narrator." + key + " — используется пустая.");
            }
            // A common duration of 2 makes duration() return 2 for any voice.
            return new NarratorLine("", Map.of(), 2, Map.of(), "");
        }
        return line;
    }

    /** Музыка по ключу; нет в конфиге — пустой трек с нулевой длиной. */
    public MusicTrack music(String key) { return music.getOrDefault(key, new MusicTrack("", 0)); }
    /** Громкость музыки. */
    public float musicVolume()  { return (float) c.getDouble("music.volume", 0.2); }
    /** Плейлист фоновой музыки: все треки в порядке config.yml. */
    public List<MusicTrack> playlist() { return playlist; }

    /** Звук игры из {@code sounds.<key>}, иначе def. */
    public String sound(String key, String def) { return c.getString("sounds." + key, def); }

    /** Звуки смерти на выбор. */
    public List<DeathSound> deathSounds() { return deathSounds; }

    /** Голоса диктора. */
    public List<Voice> voices() { return voices; }

    /** Шанс (0..1) из narrator-continue-chance. По умолчанию 3%. */
    public double narratorContinueChance() { return Math.max(0, Math.min(1, c.getDouble("narrator-continue-chance", 0.03))); }

    // ---- варианты реплик диктора ----
    /** Варианты ключа, для которых есть реплика в narrator; нет ни одного — сам ключ.
     *  Список в config.yml пуст — подставляются встроенные дефолты. */
    public List<String> narratorVariants(String key) {
        List<String> list = c.getStringList("narrator-variants." + key);
        // An empty config list falls back to the built-in variants. Only keys that have an entry
        // in narrator are kept.
        if (list.isEmpty()) list = DEFAULT_VARIANTS.getOrDefault(key, List.of());
        List<String> out = new ArrayList<>();
        for (String k : list) if (narrator.containsKey(k)) out.add(k);
        // Returning the key itself when nothing matched keeps the list non-empty. For example, if
        // narrator has only execution-2, "execution" gives [execution-2]; if it has none of the
        // variants, it gives [execution].
        return out.isEmpty() ? List.of(key) : out;
    }

    /** Случайный вариант реплики диктора для ключа. */
    public String resolveNarratorKey(String key) {
        List<String> list = narratorVariants(key);
        // nextInt needs a positive bound. narratorVariants never returns an empty list, so this
        // cannot throw.
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    private static final Map<String, List<String>> DEFAULT_VARIANTS =
            Map.of(
                    "victims", List.of("victims-1", "victims-2", "victims-3"),
                    "execution", List.of("execution", "execution-2", "execution-3"));
}

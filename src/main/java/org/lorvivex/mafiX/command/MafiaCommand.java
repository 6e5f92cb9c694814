/*
 * Handles the /mafia command and its tab completion, splitting the first argument into player
 * actions (vote, skip, leave) and admin actions (arena, reload). Player actions need mafia.play
 * and a player sender who is bound to a game. They resolve that player's game and participant
 * through the plugin's game manager and hand the action to the game. Arena subcommands work on an
 * arena selected per sender: create and select store the choice under the player's UUID, or under
 * CONSOLE for the console, and edit reads it back. Successful edits save the arenas afterwards,
 * and delete or disable first stop any game running on that arena.
 */
package org.lorvivex.mafiX.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.arena.Arena;
import org.lorvivex.mafiX.arena.ArenaManager;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.Participant;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Команда /mafia: действия игрока и настройка арен. */
public final class MafiaCommand implements CommandExecutor, TabCompleter {

    // Консоль выбирает арену под этим id.
    private static final UUID CONSOLE = new UUID(0, 0);
    /**
     * The order of PLAY and then ADMIN is also the order of the first-argument suggestions, which
     * the tab-completion test checks as vote, skip, leave, arena, reload.
     */
    private static final List<String> PLAY = List.of("vote", "skip", "leave");
    private static final List<String> ADMIN = List.of("arena", "reload");
    /**
     * arena() handles create, select, delete and list itself, and every other name here is passed
     * to edit(). In edit() the switch's default branch runs disable, so a name listed here without
     * its own case there would disable the arena.
     */
    private static final List<String> ARENA = List.of("create", "select", "delete", "list",
            "sethologram", "setbutton", "addseat", "removeseat", "minplayers", "enable", "disable");
    // Подкоманды arena, которым нужна позиция игрока.
    private static final List<String> POSITIONAL =
            List.of("sethologram", "setbutton", "addseat", "removeseat");

    /**
     * Source of the arena and game managers, the language messages and reloadAll.
     */
    private final MafiX plugin;

    public MafiaCommand(MafiX plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's plugin.yml usage. Every error is
     * reported through a language message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /mafia gives "", which is in neither list, so it falls through to the main usage
        // message. Lowercasing lets "VOTE" or "Arena" match.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (PLAY.contains(sub)) {
            play(sender, sub, args);
        } else if (!ADMIN.contains(sub)) {
            send(sender, "command.usage.main");
        } else if (!sender.hasPermission("mafia.admin")) {
            send(sender, "no-permission");
        } else if (sub.equals("reload")) {
            plugin.reloadAll();
            send(sender, "command.reloaded");
        } else {
            // Only "arena" can reach this branch, because ADMIN has two entries and reload is
            // handled above.
            arena(sender, args);
        }
        return true;
    }

    // ---- Игрок ----

    private void play(CommandSender sender, String sub, String[] args) {
        if (!sender.hasPermission("mafia.play")) {
            send(sender, "no-permission");
            return;
        }
        // Runs after the permission check, so a sender that lacks mafia.play gets no-permission
        // even when it is not a player.
        if (!(sender instanceof Player p)) {
            send(sender, "command.players-only");
            return;
        }
        // The game and the participant are looked up separately, so a player can still be bound to
        // a game after losing their participant.
        Game game = plugin.games().gameOf(p.getUniqueId());
        Participant pa = plugin.games().participant(p.getUniqueId());
        // leave, как и предмет выхода, снимает и привязку без участника.
        if (game == null || (pa == null && !sub.equals("leave"))) {
            send(p, "command.not-in-game");
            return;
        }
        switch (sub) {
            case "vote" -> {
                // There is no range check here. Any int, including 0 or a negative one, goes to
                // handleVote. A missing or non-numeric argument shows the vote usage.
                Integer n = args.length > 1 ? number(args[1]) : null;
                if (n == null) send(p, "command.usage.vote");
                else game.handleVote(pa, n);
            }
            case "skip" -> game.skipTurn(pa);
            // Only "leave" can reach this branch, since the other two PLAY entries have their own
            // cases. It runs even when pa is null, and it clears the player's binding through the
            // game manager.
            default -> {
                plugin.games().leave(p, false);
                send(p, "left");
            }
        }
    }

    // ---- Арены ----

    private void arena(CommandSender sender, String[] args) {
        ArenaManager arenas = plugin.arenas();
        // args[0] is "arena" here, so the arena subcommand is the second argument. When it is
        // missing, "" drops to the usage branch.
        String sub = args.length > 1 ? args[1].toLowerCase() : "";
        // Each admin has a separate selection. The console shares the single CONSOLE entry.
        UUID admin = sender instanceof Player pl ? pl.getUniqueId() : CONSOLE;
        switch (sub) {
            case "list" -> {
                // With no arenas, the empty message is sent and the loop adds nothing. Otherwise
                // each arena gets one line, and the message key depends on whether it is enabled,
                // e.g. "table включена — стульев: 4".
                if (arenas.all().isEmpty()) send(sender, "command.list-empty");
                for (Arena a : arenas.all()) {
                    send(sender, a.enabled() ? "command.list-on" : "command.list-off",
                            "arena", a.name(), "seats", a.seats().size());
                }
            }
            case "create", "select", "delete" -> {
                // All three subcommands need a name as the third argument. The usage message takes
                // sub, so it names the subcommand that was typed.
                if (args.length < 3) {
                    send(sender, "command.usage.name", "sub", sub);
                    return;
                }
                if (sub.equals("create")) {
                    Arena a = arenas.create(args[2]);
                    // A new arena is selected at once, so the following edits apply to it without
                    // a separate select.
                    arenas.select(admin, a);
                    send(sender, "command.created", "arena", a.name());
                    return;
                }
                Arena a = arenas.get(args[2]);
                if (a == null) {
                    send(sender, "command.unknown-arena", "arena", args[2]);
                } else if (sub.equals("select")) {
                    arenas.select(admin, a);
                    send(sender, "command.selected", "arena", a.name());
                } else {
                    // The game on the arena is stopped before the arena is removed, so its players
                    // get the stop message.
                    stopGame(a);
                    arenas.delete(a);
                    send(sender, "command.deleted", "arena", a.name());
                }
            }
            default -> {
                // Names in ARENA that were not handled above are editing subcommands. Any other
                // word shows the arena usage.
                if (ARENA.contains(sub)) edit(sender, sub, args, admin);
                else send(sender, "command.usage.arena");
            }
        }
    }

    /** Правка выбранной арены; после неё arenas.yml сохраняется. */
    private void edit(CommandSender sender, String sub, String[] args, UUID admin) {
        Player p = sender instanceof Player pl ? pl : null;
        // Positional subcommands need a player's location or line of sight. minplayers, enable and
        // disable also work from the console, using the CONSOLE selection.
        if (p == null && POSITIONAL.contains(sub)) {
            send(sender, "command.players-only");
            return;
        }
        // The selection is checked before the target block, so a missing selection is reported
        // first.
        Arena a = plugin.arenas().selected(admin);
        if (a == null) {
            send(sender, "command.no-selection");
            return;
        }
        Block b = null;
        // sethologram uses where the player stands. setbutton, addseat and removeseat use the
        // block the player looks at. p is non-null here because the console was turned away above.
        if (POSITIONAL.contains(sub) && !sub.equals("sethologram")) {
            // Bukkit returns null when no block lies within 5 blocks of the player's view. The
            // test shows this for a look at 40 64 40.
            b = p.getTargetBlockExact(5);
            if (b == null) {
                send(p, "command.no-block");
                return;
            }
        }
        switch (sub) {
            case "sethologram" -> {
                a.hologram(p.getLocation(), true);
                send(p, "command.hologram-set", "arena", a.name());
            }
            case "setbutton" -> {
                a.button(b.getLocation());
                send(p, "command.button-set", "arena", a.name());
            }
            case "addseat" -> {
                a.addSeat(b.getLocation());
                // The seat count after the add is reported as the new seat's number.
                send(p, "command.seat-added", "arena", a.name(), "seat", a.seats().size());
            }
            case "removeseat" -> {
                // The result is negative when no seat is on that block. Otherwise it is the
                // removed seat's number: the test's first seat gives 1. The early return skips the
                // save.
                int n = a.removeSeat(b.getLocation());
                if (n < 0) {
                    send(p, "command.no-seat");
                    return;
                }
                send(p, "command.seat-removed", "arena", a.name(), "seat", n);
            }
            case "minplayers" -> {
                Integer n = args.length > 2 ? number(args[2]) : null;
                // Zero, a negative number, a missing argument and text that is not an integer are
                // all rejected, and nothing is saved.
                if (n == null || n < 1) {
                    send(sender, "command.usage.minplayers");
                    return;
                }
                a.minPlayers(n);
                send(sender, "command.minplayers-set", "arena", a.name(), "count", n);
            }
            case "enable" -> {
                // Enabling is refused while the arena reports any problem. The problems are joined
                // with "; " into one message, and nothing is saved.
                List<String> problems = a.problems();
                if (!problems.isEmpty()) {
                    send(sender, "command.enable-refused", "arena", a.name(),
                            "problems", String.join("; ", problems));
                    return;
                }
                a.enabled(true);
                send(sender, "command.enabled", "arena", a.name());
            }
            default -> { // disable
                // The game is stopped before the flag changes, so the game never runs on a
                // disabled arena.
                stopGame(a);
                a.enabled(false);
                send(sender, "command.disabled", "arena", a.name());
            }
        }
        // Only reached by the success paths. Each failure above returns before this line, so a
        // rejected edit leaves the file untouched.
        plugin.arenas().save();
    }

    /**
     * Does nothing when the arena has no game.
     */
    private void stopGame(Arena a) {
        Game g = plugin.games().game(a);
        if (g != null) g.stop("command.game-stopped");
    }

    /**
     * kv holds alternating placeholder names and values, e.g. "arena", a.name().
     */
    private void send(CommandSender to, String key, Object... kv) {
        plugin.lang().send(to, key, kv);
    }

    /**
     * Returns null instead of throwing for empty text, letters, or values outside the int range,
     * since parseInt rejects all of these.
     */
    private static Integer number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- Подсказки ----

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A mutable list, because the prefix filter at the end removes entries from it in place.
        List<String> out = new ArrayList<>();
        boolean admin = sender.hasPermission("mafia.admin");
        if (args.length == 1) {
            if (sender.hasPermission("mafia.play")) out.addAll(PLAY);
            if (admin) out.addAll(ADMIN);
        } else if (admin && args[0].equalsIgnoreCase("arena")) {
            if (args.length == 2) {
                out.addAll(ARENA);
            } else if (args.length == 3 && (args[1].equalsIgnoreCase("select")
                    || args[1].equalsIgnoreCase("delete"))) {
                for (Arena a : plugin.arenas().all()) out.add(a.name());
            }
        }
        // Both the prefix and each suggestion are compared in lower case, so "SE" matches select,
        // sethologram and setbutton, while names such as "Other" keep their case in the output.
        String prefix = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
        out.removeIf(s -> !s.toLowerCase().startsWith(prefix));
        return out;
    }
}

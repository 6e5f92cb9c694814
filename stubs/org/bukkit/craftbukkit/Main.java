// Stand-in for the Paper server, written from what MafiX calls; not the real server.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import de.maxhenkel.voicechat.Voicechat;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;

/**
 * Starts a server in memory, loads the plug-in jar named on the command line and takes typed
 * lines, one action each; what players receive and the log are printed.
 * Usage: java -cp 'target/server/*' org.bukkit.craftbukkit.Main target/MafiX-1.0.jar [--voicechat]
 */
public final class Main {

    private final Server server;
    private final Voicechat voice;

    /** A server in root; with voice, the voice chat stand-in is there before the plug-in. */
    public Main(File root, boolean voice) {
        server = new Server(root);
        this.voice = voice ? new Voicechat() : null;
        if (voice) {
            this.voice.init(server, "voicechat", getClass().getClassLoader());
            server.getPluginManager().addPlugin(this.voice);
            server.getPluginManager().enablePlugin(this.voice);
        }
    }

    public Server server() { return server; }

    public void load(File jar) throws Exception {
        PluginManager pm = server.getPluginManager();
        pm.enablePlugin(pm.loadPlugin(jar));
    }

    public void stop() { server.getPluginManager().disablePlugins(); }

    /** Runs one typed line. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        PluginManager pm = server.getPluginManager();
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> player(w[1]).setOp(true);
            case "wait" -> server.getScheduler().tick(Math.round(Double.parseDouble(w[1]) * 20));
            case "console" -> pm.dispatch(server.getConsoleSender(), rest(line, 1));
            case "give" -> give(player(w[1]), Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "stop" -> stop();
            default -> act(player(w[0]), w, line);
        }
    }

    private void act(Player p, String[] w, String line) {
        PluginManager pm = server.getPluginManager();
        String what = w[1];
        if (what.startsWith("/")) {
            String cmd = rest(line, 1);
            if (!pm.callEvent(new PlayerCommandPreprocessEvent(p, cmd)).isCancelled()) pm.dispatch(p, cmd);
            return;
        }
        switch (what) {
            case "say" -> {
                Set<Audience> viewers = new HashSet<>(server.getOnlinePlayers());
                Component msg = Component.text(rest(line, 2));
                // The chat event is fired on the caller's thread, before any message is built.
                // Paper fires AsyncChatEvent for player chat off the main server thread.
                if (pm.callEvent(new AsyncChatEvent(p, viewers)).isCancelled()) return;
                for (Audience a : viewers) a.sendMessage(Component.text("<" + p.getName() + "> ").append(msg));
            }
            case "tab" -> {
                // A bare command completes as a client does after its space: one empty argument.
                String typed = rest(line, 2);
                server.print(p.getName() + " [подсказки] " + pm.tabComplete(p, typed.contains(" ") ? typed : typed + " "));
            }
            case "tp" -> p.teleport(new Location(p.getWorld(), num(w[2]), num(w[3]), num(w[4]),
                    w.length > 5 ? (float) num(w[5]) : 0, 0));
            case "look" -> p.target(block(p, w));
            case "click" -> pm.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), block(p, w), EquipmentSlot.HAND));
            case "use" -> {
                p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                pm.callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, EquipmentSlot.HAND));
            }
            case "menu", "drag" -> {
                InventoryView v = p.getOpenInventory();
                int slot = Integer.parseInt(w[2]);
                Event e = what.equals("drag") ? new InventoryDragEvent(v, p)
                        : new InventoryClickEvent(v, p, slot, w.length < 4 || !w[3].equals("right"));
                if (done(p, (what.equals("drag") ? "перетаскивание в слот " : "клик в слоте ") + slot, e)) {
                    // The cursor's item goes into the slot, the slot's onto the cursor.
                    ItemStack old = v.getInventory(slot).getItem(v.convertSlot(slot));
                    v.getInventory(slot).setItem(v.convertSlot(slot), p.getItemOnCursor());
                    p.setItemOnCursor(old);
                }
            }
            case "hurt" -> {
                if (done(p, "урон", new EntityDamageEvent(p))) p.setHealth(Math.max(0, p.getHealth() - 1));
            }
            case "hunger" -> {
                if (done(p, "голод", new FoodLevelChangeEvent(p))) p.setFoodLevel(Math.max(0, p.getFoodLevel() - 1));
            }
            case "drop" -> {
                if (done(p, "выброс", new PlayerDropItemEvent(p))) takeOne(p);
            }
            case "place" -> {
                if (done(p, "установка блока " + rest(line, 2), new BlockPlaceEvent(p))) takeOne(p);
            }
            case "break" -> done(p, "слом блока " + rest(line, 2), new BlockBreakEvent(p));
            case "swap" -> {
                if (done(p, "смена рук", new PlayerSwapHandItemsEvent(p))) {
                    PlayerInventory inv = p.getInventory();
                    ItemStack main = held(p);
                    inv.setItem(inv.getHeldItemSlot(), inv.getItem(40));
                    inv.setItem(40, main);
                }
            }
            case "pickup" -> {
                // An item of that material lying at the player's feet.
                Material m = Material.valueOf(w[2].toUpperCase());
                if (done(p, "подбор " + m, new EntityPickupItemEvent(p))) give(p, m, 1);
            }
            case "touch" -> done(p, "касание " + player(w[2]).getName(), new PlayerInteractEntityEvent(p));
            // Sneaking gets a seated player off; leaveVehicle fires the dismount event.
            case "sneak" -> server.report(p, "спешивание", p.getVehicle() != null && !p.leaveVehicle());
            case "pack" -> {
                UUID id = p.packs().keySet().stream().findFirst().orElse(null);
                pm.callEvent(new PlayerResourcePackStatusEvent(p, id, w[2].equals("loaded")
                        ? PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED
                        : PlayerResourcePackStatusEvent.Status.DECLINED));
            }
            case "inv" -> {
                ItemStack[] items = p.getInventory().getContents();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) server.print(p.getName() + " [инвентарь] " + i + ": " + describe(items[i]));
                }
                if (p.getItemOnCursor() != null) server.print(p.getName() + " [инвентарь] курсор: " + describe(p.getItemOnCursor()));
            }
            case "status" -> status(p);
            case "see" -> {
                for (Entity e : p.getWorld().getEntities()) {
                    if (e != p && p.canSee(e)) server.print(p.getName() + " [видит] " + seen(e));
                }
            }
            case "talk" -> server.print(p.getName() + " [голос] " + (voice == null ? "голосового чата нет"
                    : voice.talk(p) ? "прошёл" : "отброшен"));
            default -> server.print("Непонятная строка: " + line);
        }
    }

    private void status(Player p) {
        Entity v = p.getVehicle();
        StringBuilder hidden = new StringBuilder();
        for (Player o : server.getOnlinePlayers()) if (o != p && !p.canSee(o)) hidden.append(' ').append(o.getName());
        server.print(p.getName() + " [состояние] " + p.getLocation() + ", сидит: " + (v == null ? "нет" : v.getClass().getSimpleName())
                + ", режим " + p.getGameMode() + ", эффекты " + p.getActivePotionEffects()
                + ", здоровье " + p.getHealth() + ", голод " + p.getFoodLevel() + ", уровень " + p.getLevel()
                + ", не видит:" + (hidden.isEmpty() ? " никого" : hidden));
    }

    /** What a client shows of an entity: its kind and place, a display's text or item. */
    private static String seen(Entity e) {
        String what = e instanceof Player o ? o.getName()
                : e instanceof TextDisplay t
                        ? "«" + PlainTextComponentSerializer.plainText().serialize(t.text()).replace("\n", " / ") + "»"
                : e instanceof ItemDisplay d && d.getItemStack() != null ? describe(d.getItemStack()) : "";
        return e.getClass().getSimpleName() + " " + e.getLocation() + (what.isEmpty() ? "" : " " + what);
    }

    private static String describe(ItemStack it) {
        String name = it.hasItemMeta() && it.getItemMeta().displayName() != null
                ? PlainTextComponentSerializer.plainText().serialize(it.getItemMeta().displayName()) : "";
        String owner = it.getItemMeta() instanceof SkullMeta s && s.getPlayerProfile() != null
                ? " (" + s.getPlayerProfile().getName() + ")" : "";
        return it.getType() + " x" + it.getAmount() + owner + (name.isEmpty() ? "" : " «" + name + "»");
    }

    private static ItemStack held(Player p) {
        return p.getInventory().getItem(p.getInventory().getHeldItemSlot());
    }

    /** The held stack loses one item. */
    private static void takeOne(Player p) {
        ItemStack it = held(p);
        if (it == null) return;
        it.setAmount(it.getAmount() - 1);
        p.getInventory().setItem(p.getInventory().getHeldItemSlot(), it);
    }

    /** Fires the event of a player's action and prints its outcome; true when carried out. */
    private boolean done(Player p, String action, Event e) {
        return server.report(p, action, server.getPluginManager().callEvent(e).isCancelled());
    }

    private static Block block(Player p, String[] w) {
        return new Block(p.getWorld(), (int) num(w[2]), (int) num(w[3]), (int) num(w[4]));
    }

    private static void give(Player p, Material m, int count) {
        for (int i = 0; i < 36; i++) {
            if (p.getInventory().getItem(i) == null) {
                p.getInventory().setItem(i, new ItemStack(m, count));
                return;
            }
        }
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("Игрока " + name + " нет на сервере");
        return p;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static String rest(String line, int words) {
        return line.trim().split("\\s+", words + 1)[words];
    }

    /**
     * The server's real entry point parses option flags and starts a networked server. This one
     * takes the plug-in jar as its first argument, then reads commands from standard input until
     * "stop" or the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Использование: Main <плагин.jar> [--voicechat]");
            return;
        }
        Main m = new Main(new File("."), Arrays.asList(args).contains("--voicechat"));
        m.server.out = System.out::println;
        m.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                m.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Ошибка: " + e);
            }
        }
        m.stop();
        System.exit(0);
    }
}

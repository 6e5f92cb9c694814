// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plug-ins from plugin.yml, passes events to their handlers and commands to their executors. */
public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission name to its default: true, false, op or not op. */
    private final Map<String, String> permissions = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in jar (or class folder) the way the server does: plugin.yml, then its main class. */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(file + ": нет plugin.yml");
        // Read as plain YAML, since permission names hold dots.
        Map<String, Object> desc;
        try (var in = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            desc = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader)
                .getConstructor().newInstance();
        plugin.init(server, (String) desc.get("name"), loader);
        addPlugin(plugin);
        for (var c : section(desc, "commands").entrySet()) {
            Object a = c.getValue() instanceof Map<?, ?> m ? m.get("aliases") : null;
            List<String> aliases = a instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                    : a == null ? List.of() : List.of(String.valueOf(a));
            PluginCommand cmd = new PluginCommand(c.getKey(), aliases);
            plugin.addCommand(cmd);
            for (String label : cmd.labels()) {
                commands.put(label, cmd);
                commands.put(plugin.getName().toLowerCase() + ":" + label, cmd);
            }
        }
        for (var p : section(desc, "permissions").entrySet()) {
            Object def = p.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
            permissions.put(p.getKey(), def == null ? "op" : String.valueOf(def));
        }
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object map, String key) {
        Object v = map instanceof Map<?, ?> m ? m.get(key) : null;
        return v instanceof Map<?, ?> ? (Map<String, Object>) v : Map.of();
    }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void enablePlugin(Plugin plugin) {
        try {
            // onEnable runs before enabled(true) here, so isEnabled() reads false inside onEnable.
            // Bukkit sets the flag first and then calls onEnable, so there it reads true.
            plugin.onEnable();
            ((JavaPlugin) plugin).enabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Ошибка при включении " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        try {
            // onDisable runs while isEnabled() still reads true. Bukkit clears the flag before
            // calling onDisable.
            plugin.onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Ошибка при выключении " + plugin.getName(), t);
        }
        ((JavaPlugin) plugin).enabled(false);
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).isEnabled()) disablePlugin(list.get(i));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned. Bukkit also picks up
        // inherited public handler methods through getMethods.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, eh.priority()));
        }
    }

    /** Calls every handler of this event, from LOWEST to MONITOR. */
    public <T extends Event> T callEvent(T event) {
        for (EventPriority pr : EventPriority.values()) {
            for (Handler h : List.copyOf(handlers)) {
                if (h.priority != pr || !h.method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    h.plugin.getLogger().log(Level.SEVERE, "Не удалось передать " + event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Bukkit's callEvent returns void; this one hands the same event back to the caller.
        return event;
    }

    public boolean permitted(String perm, boolean op) {
        return switch (permissions.getOrDefault(perm, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    private PluginCommand command(String line) {
        String label = line.startsWith("/") ? line.substring(1) : line;
        return commands.get(label.split(" ", 2)[0].toLowerCase());
    }

    private static String[] args(String line) {
        String[] words = line.split(" ", -1);
        return Arrays.copyOfRange(words, 1, words.length);
    }

    /** Runs a typed command line ("/mafia vote 2"). */
    public boolean dispatch(CommandSender sender, String line) {
        PluginCommand cmd = command(line);
        if (cmd == null) {
            sender.sendMessage(Component.text("Неизвестная команда."));
            return false;
        }
        String[] a = args(line.trim());
        return cmd.execute(sender, line.replaceFirst("^/", "").split(" ", 2)[0], a);
    }

    /** What tab completion offers for the last word of a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        PluginCommand cmd = command(line);
        return cmd == null ? List.of() : cmd.tabComplete(sender, line.replaceFirst("^/", "").split(" ", 2)[0], args(line));
    }
}

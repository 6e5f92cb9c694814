// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in with its data folder plugins/<name>/, its config.yml, resources, commands and logger. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private ClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final List<PluginCommand> commands = new ArrayList<>();

    /** Set by the server right after the plug-in is created. */
    public void init(Server server, String name, ClassLoader loader) {
        this.server = server;
        this.name = name;
        this.loader = loader;
        this.dataFolder = new File(new File(server.root(), "plugins"), name);
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                server.log("[" + name + "] " + level + r.getMessage()
                        + (r.getThrown() == null ? "" : " — " + r.getThrown()));
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
    }

    public void addCommand(PluginCommand c) { commands.add(c); }
    public void enabled(boolean v) { enabled = v; }

    @Override
    public boolean isEnabled() { return enabled; }
    @Override
    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    @Override
    public Logger getLogger() { return logger; }
    public Server getServer() { return server; }
    @Override
    public void onEnable() { }
    @Override
    public void onDisable() { }

    public PluginCommand getCommand(String name) {
        for (PluginCommand c : commands) if (c.getName().equalsIgnoreCase(name)) return c;
        return null;
    }

    /** A file of the plug-in's own jar, not of the server. */
    public InputStream getResource(String path) {
        try {
            URL url = loader instanceof URLClassLoader u ? u.findResource(path) : loader.getResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("В jar нет " + path);
            if (out.exists() && !replace) {
                logger.warning("Не удалось сохранить " + out.getName() + ": файл уже есть");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Не удалось сохранить " + path + ": " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Bukkit's reloadConfig also sets the jar's own config.yml as defaults. Here keys missing
        // from the data-folder file get no fallback value.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}

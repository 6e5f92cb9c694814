// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command declared in a plugin.yml, handed to its executor and tab completer. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases) { super(name, aliases); }

    /** The name and the aliases. */
    public List<String> labels() {
        List<String> all = new ArrayList<>(getAliases());
        all.addFirst(getName());
        return all;
    }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter c) { completer = c; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}

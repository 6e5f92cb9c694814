// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.command;

import java.util.List;

/** A named command with aliases. */
public class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
}

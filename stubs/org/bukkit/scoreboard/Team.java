// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

public final class Team {

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private boolean registered = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    /** The prefix shows nothing here. */
    public void prefix(Component c) { }
    public boolean hasEntry(String e) { return entries.contains(e); }

    public void addEntry(String e) {
        if (!registered) throw new IllegalStateException("Команда " + name + " удалена");
        entries.add(e);
    }

    public boolean removeEntry(String e) { return entries.remove(e); }

    public void unregister() {
        registered = false;
        board.drop(this);
    }
}

// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name. */
public final class Scoreboard {

    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Команда " + name + " уже есть");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    void drop(Team t) { teams.remove(t.getName()); }
}

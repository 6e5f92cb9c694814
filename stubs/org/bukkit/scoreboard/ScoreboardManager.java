// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.scoreboard;

public final class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
}

package org.lorvivex.mafiX.game;

/** Sub-phase of {@link GameState#PLAYING}. */
public enum Phase {
    /**
     * Value used while no sub-phase is running.
     */
    NONE,
    ROULETTE,
    RULES,
    NIGHT,
    MORNING,
    DISCUSSION,
    VOTING,
    LAST_WORD,
    EXECUTION
}

package org.lorvivex.mafiX.game;

/** Состояние жизненного цикла игры. */
public enum GameState {
    /** Игра пуста. */
    EMPTY,
    /** Лобби собирается, таймер ещё не идёт. */
    WAITING,
    /** Таймер обратного отсчёта. */
    COUNTDOWN,
    /** Идёт игра. */
    PLAYING,
    /** Финальная стадия игры. */
    FINAL;

    /**
     * isLobby and isRunning never overlap, and EMPTY belongs to neither.
     */
    public boolean isLobby() {
        return this == WAITING || this == COUNTDOWN;
    }

    public boolean isRunning() {
        return this == PLAYING || this == FINAL;
    }
}

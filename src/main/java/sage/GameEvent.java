package sage;

/**
 * Things that happen in a game and may have a sound effect.
 */
public enum GameEvent {
    PieceLocked, BalloonPopped
}

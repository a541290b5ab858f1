package sage;

/**
 * The shape a sprite collides with.
 */
public enum BodyType {
    Circular
}

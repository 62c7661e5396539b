package app.content;

/**
 * A piece of drawn content (shape, fill, trim ...) that a layer holds.
 */
public interface ContentNode {
}

package ui;

/**
 * Marks an object that joins text as a span rather than as its string.
 */
public final class SpanWrapper {
}

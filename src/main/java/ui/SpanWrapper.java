package ui;

/**
 * Marks an object that joins text as a span rather than as its string.
 */
public final class SpanWrapper {
    public final CharSequence text;
    public final Object span;
    public final int flags;

    public SpanWrapper(CharSequence text, Object span, int flags) {
        this.text = text;
        this.span = span;
        this.flags = flags;
    }
}

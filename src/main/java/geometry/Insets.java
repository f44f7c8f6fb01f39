package geometry;

/**
 * An Insets instance holds four int indents
 * describing the width of borders along each of the four edges of a rectangle.
 * Insets are immutable.
 */
public final class Insets {
    /**
     * Shared all-zero instance that of returns.
     */
    public static final Insets NONE = new Insets(0, 0, 0, 0);
    public final int left, top, right, bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * All-zero arguments return the shared NONE without allocating; the constructor always creates a
     * new object.
     */
    public static Insets of(int left, int top, int right, int bottom) {
        return left == 0 && top == 0 && right == 0 && bottom == 0
            ? NONE
            : new Insets(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Insets is final, so this class check matches instanceof.
        if (obj == null || getClass() != obj.getClass()) return false;

        Insets insets = (Insets) obj;
        return bottom == insets.bottom &&
            left == insets.left &&
            right == insets.right &&
            top == insets.top;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2, 3, 4) hashes to ((1*31+2)*31+3)*31+4 = 31810. Equal insets always hash
        // alike.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Insets{");
        sb.append("left=").append(left);
        sb.append(", top=").append(top);
        sb.append(", right=").append(right);
        sb.append(", bottom=").append(bottom);
        sb.append('}');
        return sb.toString();
    }
}

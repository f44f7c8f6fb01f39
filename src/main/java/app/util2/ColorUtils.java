/*
 * Converts Android packed ARGB colors to and from other forms: a CSS-style rgba() string, a color
 * derived from any key's hash with hue from the hash and saturation and value from a Palette
 * entry, and a color parsed from text that yields null instead of throwing.
 */
package app.util2;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Locale;

public final class ColorUtils {

    public static String toRgbaString(final int color) {
        // Alpha is divided by 255f, so an opaque color prints its alpha as 1.000000; Locale.US
        // keeps the decimal separator a dot.
        return String.format(Locale.US, "rgba(%d,%d,%d,%f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static int colorForKey(final Object key, final Palette palette) {
        final int hash = (key instanceof CharSequence ? key.toString() : key).hashCode() * 31;
        // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative, so the
        // hue is always 0 to 359; for example a hash of -725 gives hue 5.
        final float hue = Math.abs((long) hash) % 360L;
        return Color.HSVToColor(new float[] { hue, palette.saturation, palette.value });
    }

    public static Integer parseColorOrNull(final String colorStr) {
        if (TextUtils.isEmpty(colorStr)) {
            return null;
        }

        try {
            return Color.parseColor(colorStr);
        } catch (IllegalArgumentException ignore) {
            // Invalid input
            return null;
        }
    }

    /**
     * Saturation and value pairs used by {@link #colorForKey}.
     */
    public enum Palette {
        PRIMARY(0.5f, 0.50f),
        PRIMARY_DARK(0.5f, 0.25f),
        LIGHT(0.2f, 0.90f);

        public final float saturation;
        public final float value;

        Palette(float saturation, float value) {
            this.saturation = saturation;
            this.value = value;
        }
    }
}

package app.util2;

import androidx.annotation.Nullable;

import qe.w_2;
import qe.y_2;

public final class MediaTypes {
    /**
     * Parsed once, when the class loads.
     */
    public static final y_2 JSON_TYPE;

    static {
        y_2.a("image/jpeg");
        y_2.a("image/gif");
        JSON_TYPE = y_2.a("application/json; charset=utf-8");
    }

    /**
     * Null input returns null without calling w_2.n.
     */
    @Nullable public static w_2 parseMediaType(@Nullable final String string) {
        return string == null ? null : w_2.n(string);
    }
}

/*
 * Maps a map entry whose value is a Bundle to 1 or 0: it takes the ContentValues parcelable stored
 * under SEGMENTS_VALUES and returns 1 only when the boolean read for key equals Boolean.TRUE, so
 * false or null give 0.
 */
package app.playerui;

import android.content.ContentValues;
import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.util2.CursorUtils;

import java.util.Map;
import java.util.Objects;

import com.annimon.stream.function.Function;

public final class ExtraFlagExtractor implements Function {
    public final String key;

    public ExtraFlagExtractor(final String key) {
        this.key = key;
    }

    @Override
    public final Object apply(final Object o) {
        final String key = this.key;
        final ContentValues values = (ContentValues) ((Bundle) ((Map.Entry) o).getValue()).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
        return Objects.equals(Boolean.TRUE, CursorUtils.getAsBooleanOr(values, key, null)) ? 1 : 0;
    }
}

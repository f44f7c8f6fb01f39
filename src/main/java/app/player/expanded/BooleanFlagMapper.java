/*
 * Turns a map entry holding a segment Bundle into a centred progress-bar landmark. The landmark's
 * level is 1 only when the segment's ContentValues yield Boolean.TRUE under the key.
 */
package app.player.expanded;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Gravity;

import app.episode.MediaSessionCallback;
import app.util2.CursorUtils;

import com.annimon.stream.function.Function;
import com.dalrato.wfmu.widget.ProgressBarCompat;

import java.util.Map;
import java.util.Objects;

/**
 * Maps an entry whose value is a segment Bundle to a centred landmark, at level 1 when the
 * segment values hold true under key and at level 0 otherwise.
 */
public final class BooleanFlagMapper implements Function<Object, Object> {

    public final String key;

    public BooleanFlagMapper(String key) {
        this.key = key;
    }

    @Override
    public Object apply(Object o) {
        // The entry value must be a Bundle and the parcelable must be ContentValues; any other
        // type fails with a ClassCastException.
        ContentValues values = (ContentValues) ((Bundle) ((Map.Entry) o).getValue()).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
        // Comparing against Boolean.TRUE maps false, a missing value and null all to level 0.
        boolean flag = Objects.equals(Boolean.TRUE, CursorUtils.getAsBooleanOr(values, key, null));
        return new ProgressBarCompat.Landmark(flag ? 1 : 0, Gravity.CENTER);
    }
}

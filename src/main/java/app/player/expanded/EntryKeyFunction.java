/*
 * Maps a Map.Entry whose key is a threeten Duration to that duration's whole seconds, boxed as an
 * Integer.
 */
package app.player.expanded;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

import java.util.Map;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class EntryKeyFunction implements Function<Object, Object> {

    public static final EntryKeyFunction INSTANCE = new EntryKeyFunction();

    @Override
    public Object apply(Object o) {
        Map.Entry item = (Map.Entry) o;
        final String DOWNLOAD_RATIONALE_TAG = ExpandedPlayerFragment.DOWNLOAD_RATIONALE_TAG;
        // getSeconds() returns a long, and the int cast narrows it, so durations beyond the int
        // range wrap.
        return (int) ((Duration) item.getKey()).getSeconds();
    }
}

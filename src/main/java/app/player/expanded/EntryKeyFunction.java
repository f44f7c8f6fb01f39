package app.player.expanded;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

import java.util.Map;

public final class EntryKeyFunction implements w1.i_2 {

    public static final EntryKeyFunction INSTANCE = new EntryKeyFunction();

    /**
     * Maps a map entry to its key's b field, cast to int. A key of another type throws
     * ClassCastException.
     */
    @Override
    public Object apply(Object o) {
        Map.Entry item = (Map.Entry) o;
        final String DOWNLOAD_RATIONALE_TAG = ExpandedPlayerFragment.DOWNLOAD_RATIONALE_TAG;
        return (int) ((jf.b_2) item.getKey()).b;
    }
}

/*
 * Backs a fragment pager with a list of segment Bundles, each keyed by the long under
 * SEGMENTS_VALUE_ID. The page count, the item ids and the position lookup for existing fragments
 * all read that one list. Callers record the selected page through onItemSelected.
 */
package app.nowplaying.player;

import android.net.Uri;
import android.os.Bundle;

import app.dialog2.CarouselAdapter;
import app.util.AppHelpers;

import org.threeten.bp.Duration;

import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.List;

import static app.episode.MediaSessionCallback.SEGMENTS_VALUE_ID;

public abstract class BundlePagerAdapter extends CarouselAdapter {
    public List<Bundle> items;
    public Uri uri;
    public Integer minId;
    public Integer maxId;


    public BundlePagerAdapter(FragmentManager fm, List<Bundle> items) {
        super(fm);
        // A null list becomes an empty list, so getCount returns zero and later calls need no null
        // check.
        this.items = items != null ? items : Collections.emptyList();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // This -2 is returned for a segment fragment whose id is not in the list, or for any other
        // object.
        int r = -2;
        if (object instanceof BasePlayerSegmentFragment) {
            BasePlayerSegmentFragment f = ((BasePlayerSegmentFragment)object);
            long id = f.getSegmentId();
            // linear search by id
            for (int index = 0; index < items.size(); index++) {
                Bundle item = getBundle(index);
                // The first match wins, so with duplicate ids the lower index is returned.
                if (id == item.getLong(SEGMENTS_VALUE_ID))
                    return index;
            }
        }

        return r;
    }

    @Override
    public long getItemId(int position) {
        // getLong yields 0 when the key is absent.
        return items.get(position).getLong(SEGMENTS_VALUE_ID);
    }

    /**
     * The page the pager selected last; -1 before the first selection.
     */
    public int selectedPosition = -1;

    public void onItemSelected(int position) {
        selectedPosition = position;
    }

    public Bundle getBundle(int position) {
        return items.get(position);
    }

    public int findIndex(Duration currentDuration, int fromIndex) {
        return AppHelpers.findChapterAtPosition(items, currentDuration, fromIndex);
    }
}

/*
 * Turns a cursor of bookmarked episodes into a flat list of FavoriteEpisodeItem rows and hands it
 * to the sticky-header base adapter through updateDataSet. bindCursor walks the cursor once. It
 * gives each row a CharacterSubheaderItem chosen by the first code point of its program title, and
 * it creates only one subheader per distinct key. A null or empty cursor produces an empty list.
 */
package app.episodes2;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import app.ui.headers.CharacterSubheaderItem;
import app.ui.headers.StickyHeaderAdapter;
import app.ui.headers.SubheaderItem;

import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final  class EpisodeListAdapter extends StickyHeaderAdapter<IFlexible> {

    public EpisodeListAdapter(Object payloadCallback) {
        // No initial items are given here; data arrives only through bindCursor.
        super(null, payloadCallback, true);
    }

    public final  void bindCursor(Cursor cursor, boolean animateSubheaders, boolean disableTouch) {
        // A null cursor is treated like a cursor with zero rows, so the else branch publishes an
        // empty list.
        int count = cursor == null ? 0 : cursor.getCount();
        List dataSet;
        if (count != 0 && cursor.moveToFirst()) {
            ArrayList items = new ArrayList<>(count);
            dataSet = items;
            // Episodes are grouped under one subheader per first character of the program title
            ArrayMap subheaders = new ArrayMap<>(32);
            do {
                FavoriteEpisodeItem item = new FavoriteEpisodeItem((CharacterSubheaderItem) null, cursor);
                String limit = item.getProgramTitle();
                boolean option = TextUtils.isEmpty(limit);
                int code;
                if (option) {
                    // A null or empty title uses the highest code point as its key, so all
                    // untitled episodes share one subheader.
                    code = Character.MAX_CODE_POINT;
                } else {
                    code = limit.codePointAt(0);
                }
                // Every title that starts with a digit collapses into one digit subheader; "1st
                // Show" and "9 to 5" share it.
                if (Character.isDigit(code)) {
                    code = CharacterSubheaderItem.DIGIT_CODE_POINT;
                }
                // The map is keyed by the code point, so the first row with a new key creates its
                // subheader and later rows reuse that same instance.
                boolean hasSubheader = subheaders.containsKey(code);
                if (!hasSubheader) {
                    SubheaderItem subheaderItem = new CharacterSubheaderItem(disableTouch, code, null);
                    // One guideline id serves as both the subheader's top constraint and its
                    // divider start.
                    int viewId = R.id.guideline_start_card;
                    subheaderItem.topConstraint = viewId;
                    subheaderItem.dividerStart = viewId;
                    subheaderItem.setExpanded(false);
                    subheaders.put(code, subheaderItem);
                }
                item.setHeader((CharacterSubheaderItem) subheaders.get(code));
                items.add(item);
            } while (cursor.moveToNext());
        } else {
            dataSet = Collections.emptyList();
        }
        // The list is wrapped read-only before it is handed to the adapter.
        List episodes = Collections.unmodifiableList(dataSet);
        updateDataSet(episodes, animateSubheaders);
    }
}

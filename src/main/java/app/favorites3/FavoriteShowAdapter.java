package app.favorites3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.headers.StickyHeaderAdapter;

/** 
 * Adapter whose items are all of type {@link FavoriteShowItem}, one per row of a show bookmarks cursor.
 */
public final class FavoriteShowAdapter extends StickyHeaderAdapter<FavoriteShowItem> {
    public final WeakReference<Context> contextRef;
    /** Art placeholder shared by all items, created by the first item that needs it. */
    public BitmapDrawable placeholderDrawable;
    public OnItemClickListener clickListener;

    public FavoriteShowAdapter(Object context, Context glideContext) {
        super(null, context, false);
        // Held weakly so the adapter does not keep the context alive. Placeholder creation is
        // skipped after it is cleared.
        this.contextRef = new WeakReference<>(glideContext);
        // The first argument must implement OnItemClickListener, otherwise this cast throws.
        this.clickListener = (OnItemClickListener)context;
    }

    /**
     * Replaces the adapter data set with one {@link FavoriteShowItem} per row of the cursor.
     *
     * @param cursor show bookmark rows, may be null
     */
    public void swapCursor(Cursor cursor, boolean swapped) {
        int itemCount = cursor == null ? 0 : cursor.getCount();
        final List<FavoriteShowItem> showItems;
        // A null cursor, an empty cursor or a failed moveToFirst all produce an empty list.
        if (itemCount == 0 || !cursor.moveToFirst()) 
            showItems = Collections.emptyList();
        else {
            showItems = new ArrayList<>(itemCount);
            do {
                // Each item copies the row at the current position before the cursor advances.
                showItems.add(new FavoriteShowItem(null, cursor));
            } while (cursor.moveToNext());
        }
        
        // The list is wrapped as unmodifiable before it is handed over.
        updateDataSet(Collections.unmodifiableList(showItems), swapped);
    }

    /**
     * Listener for clicks on item views.
     */
    public interface OnItemClickListener {
        /** 
         * @param view Clicked View
         * @param position adapter position of the item
         */
        void onActionClick(View view, int position);
    }

}

/*
 * A CursorLoader that forwards its query arguments unchanged and adds a savedState field, a
 * Parcelable callers can keep alongside the loaded cursor.
 */
package app.feed;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import androidx.loader.content.CursorLoader;

public final class UriQueryLoader extends CursorLoader {
    public Parcelable savedState;

    public UriQueryLoader(Context context, Uri uri,
                          String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}

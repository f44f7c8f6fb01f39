/*
 * Names the segments table's columns by lowercasing each constant, so SET_BREAK is "set_break" and
 * its qualified form is "segments.set_break"; toString returns the bare form.
 */
package data.provider;

import android.text.TextUtils;

public enum SegmentColumns implements ProviderContract.ColumnSpec {
    _ID,
    PLAYLIST_ENTRY_ID,
    SORT_ORDER,
    START_OFFSET,
    TITLE,
    ARTIST,
    ALBUM,
    SET_BREAK,
    ART_URI,
    LABEL,
    YEAR,
    COMMENTS,
    NEW_RELEASE;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] { "segments", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

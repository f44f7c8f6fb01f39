/*
 * Names the segment_bookmarks table's columns as lowercased constant names, qualified with the
 * table prefix; because the mapping is one to one, renaming a constant renames the column it
 * refers to, e.g. EPISODE_ART_URL maps to "segment_bookmarks.episode_art_url".
 */
package data.provider;

import android.text.TextUtils;

public enum SegmentBookmarkColumns implements ProviderContract.ColumnSpec {
    _ID,
    DATE_ADDED,
    START_OFFSET,
    SEGMENT_TITLE,
    SEGMENT_ARTIST,
    SEGMENT_ALBUM,
    SEGMENT_ART_URI,
    LABEL,
    YEAR,
    COMMENTS,
    NEW_RELEASE,
    ARCHIVE_ID,
    EPISODE_ID,
    SHOW_ID,
    SHOW_TITLE,
    SHOW_SUBTITLE,
    DATE_PUBLISHED,
    SEGMENTS_URL,
    INFO_URL,
    EPISODE_ART_URL,
    SOURCE_URL;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"segment_bookmarks", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

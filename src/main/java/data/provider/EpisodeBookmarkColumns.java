/*
 * Names the episode_bookmarks table's columns, each the constant's name in lowercase; toString
 * returns that bare name, so a constant concatenated into a string gives "date_added" while
 * qualifiedName gives "episode_bookmarks.date_added".
 */
package data.provider;

import android.text.TextUtils;

public enum EpisodeBookmarkColumns implements ProviderContract.ColumnSpec {
    _ID,
    ARCHIVE_ID,
    EPISODE_ID,
    LINK_URI,
    DATE_PUBLISHED,
    DATE_ADDED,
    SHOW_ID,
    PROGRAM_TITLE,
    DJ_NAMES,
    DESCRIPTION,
    INFO_URI,
    SEGMENTS_URI,
    ART_URI;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"episode_bookmarks", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

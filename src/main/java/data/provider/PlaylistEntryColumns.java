/*
 * Names the playlist_entries table's columns, each the lowercased constant name; toString gives
 * that bare name and qualifiedName prefixes the table, so MEDIA_POSITION yields "media_position"
 * and "playlist_entries.media_position", which toAlias turns into
 * "_playlist_entries_media_position".
 */
package data.provider;

import android.text.TextUtils;

public enum PlaylistEntryColumns implements ProviderContract.ColumnSpec {
    _ID,
    PLAYLIST_ID,
    EPISODE_ID,
    ARCHIVE_ID,
    SEGMENTS_URL,
    INFO_URL,
    SHOW_ID,
    TITLE,
    SUBTITLE,
    DESCRIPTION,
    SORT_ORDER,
    MEDIA_POSITION,
    SOURCE_URL,
    MEDIA_DURATION,
    DATE_PLAYED,
    DATE_PUBLISHED,
    DATE_SEGMENTS_UPDATED,
    DOWNLOAD_ID,
    LOCAL_URI,
    ART_URI,
    WARNING_MESSAGE;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] { "playlist_entries", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

/*
 * Names the archived_episodes table's columns: each constant's lowercase name is the column, and
 * qualifiedName prefixes the table, e.g. MEDIA_COMPLETED gives
 * "archived_episodes.media_completed".
 */
package data.provider;

import android.text.TextUtils;

public enum ArchivedEpisodeColumns implements ProviderContract.ColumnSpec {
    _ID,
    ARCHIVE_ID,
    EPISODE_ID,
    SHOW_ID,
    MEDIA_COMPLETED;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"archived_episodes", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

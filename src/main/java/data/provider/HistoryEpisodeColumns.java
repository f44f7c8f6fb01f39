/*
 * Names the history_episodes table's columns by lowercasing each constant, with qualifiedName
 * adding the table prefix, e.g. SEGMENTS_URL gives "segments_url" and
 * "history_episodes.segments_url".
 */
package data.provider;

import android.text.TextUtils;

public enum HistoryEpisodeColumns implements ProviderContract.ColumnSpec {
    _ID,
    ARCHIVE_ID,
    EPISODE_ID,
    SHOW_ID,
    TITLE,
    SUBTITLE,
    DATE_PUBLISHED,
    SEGMENTS_URL,
    INFO_URL,
    ART_URL;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"history_episodes", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

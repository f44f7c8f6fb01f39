/*
 * Names the history_segments table's columns by lowercasing each constant; HISTORY_EPISODE_ID, for
 * one, becomes "history_episode_id", qualified as "history_segments.history_episode_id".
 */
package data.provider;

import android.text.TextUtils;

public enum HistorySegmentColumns implements ProviderContract.ColumnSpec {
    _ID,
    HISTORY_EPISODE_ID,
    DATE_PLAYED,
    START_OFFSET,
    TITLE,
    ARTIST,
    ALBUM,
    ART_URI;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"history_segments", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

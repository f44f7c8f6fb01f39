/*
 * Names the show_bookmarks table's columns by lowercasing each constant, with qualifiedName adding
 * the table prefix; toString returns only the bare name, so code that needs the table in the name
 * must call qualifiedName.
 */
package data.provider;

import android.text.TextUtils;

public enum ShowBookmarkColumns implements ProviderContract.ColumnSpec {
    _ID,
    SHOW_ID,
    TITLE,
    SORT_TITLE,
    DJ_NAMES,
    DESCRIPTION,
    ART_URI,
    LAST_EPISODE_DATE_PUBLISHED,
    SUBSCRIBED_NEW_EPISODES,
    SUBSCRIPTION_HAS_NEW_EPISODES,
    ENQUEUE_PLAYLIST_ID;

    /**
     * E.g. ENQUEUE_PLAYLIST_ID gives "show_bookmarks.enqueue_playlist_id", and toAlias then
     * gives "_show_bookmarks_enqueue_playlist_id".
     */
    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"show_bookmarks", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

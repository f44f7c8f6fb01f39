/*
 * Names the playlists table's columns, each the lowercased constant name, e.g. AUTO_DOWNLOAD is
 * "auto_download" and qualified "playlists.auto_download".
 */
package data.provider;

import android.text.TextUtils;

public enum PlaylistColumns implements ProviderContract.ColumnSpec {
    _ID,
    TITLE,
    DATE_CREATED,
    AUTO_DOWNLOAD;

    @Override
    public String qualifiedName() {
        return TextUtils.join(".", new String[] {"playlists", columnName()});
    }

    public String columnName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return columnName();
    }
}

package app.playlist4;

import android.text.TextUtils;

import v1.g_2;
import v1.u_2;

import util.function.i_2;

public final class DownloadInfoJoiner implements i_2<PlaylistEntryItem, String> {
    public static final DownloadInfoJoiner INSTANCE = new DownloadInfoJoiner();

    /**
     * Joins title, subtitle and description with newline separators after z applies
     * TextUtils.isEmpty to each part.
     */
    @Override
    public final String apply(final PlaylistEntryItem item) {
        return TextUtils.join("\n", u_2.l0(new CharSequence[]{item.getTitle(),
                        item.getSubtitle(),
                        item.getDescription()})
                .z(TextUtils::isEmpty)
                .g(g_2.b()));
    }
}

/*
 * Builds multi-line text from an item's title, subtitle and description, joined with newlines in
 * that order. Null or empty parts are dropped, so an item with only a title and a description
 * gives "title\ndescription".
 */
package app.playlist4;

import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

public final class DownloadInfoJoiner implements Function<PlaylistEntryItem, String> {
    public static final DownloadInfoJoiner INSTANCE = new DownloadInfoJoiner();

    @Override
    public final String apply(final PlaylistEntryItem item) {
        return TextUtils.join("\n", Stream.of(new CharSequence[]{item.getTitle(),
                        item.getSubtitle(),
                        item.getDescription()})
                .filterNot(TextUtils::isEmpty)
                .collect(Collectors.toList()));
    }
}

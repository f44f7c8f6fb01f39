/*
 * Maps a file to a FileProvider content URI using the fragment's context and a fixed authority.
 * When getUriForFile throws IllegalArgumentException, for example for a file outside the
 * configured roots, the result is null, so callers must handle null.
 */
package app.playlist4;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import com.annimon.stream.function.Function;

public final class FileUriMapper implements Function<File, Uri> {
    public final PlaylistFragment fragment;

    public FileUriMapper(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Uri apply(final File file) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(
                    fragment.requireContext(),
                    "com.einzelcode.woofmoo.fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        return uri;
    }
}

package app.playlist4;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import util.function.i_2;

public final class FileUriMapper implements i_2<File, Uri> {
    public final PlaylistFragment fragment;

    public FileUriMapper(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Maps a file to a Uri under the app's FileProvider authority. An IllegalArgumentException
     * from the lookup yields null, so callers must handle null.
     */
    @Override
    public final Uri apply(final File file) {
        Uri uri;
        try {
            uri = FileProvider.a(
                    fragment.q5(),
                    "com.einzelcode.woofmoo.fileprovider").b(file);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        return uri;
    }
}

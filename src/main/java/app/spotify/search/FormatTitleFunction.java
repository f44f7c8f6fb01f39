package app.spotify.search;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public final class FormatTitleFunction implements w1.b_2 {
    public final SpotifySearchFragment host;

    public FormatTitleFunction(final SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final Object a(final Object titleValue, final Object fieldValue) {
        final Fragment host = this.host;
        final Integer titleId = (Integer) titleValue;
        final String field = (String) fieldValue;

        Objects.requireNonNull(host);
        // Null or empty field gives null, not a label; e.g. a title resource reading "Artist" and
        // field "Sun Ra" give "Artist: Sun Ra".
        return TextUtils.isEmpty(field) ? null : String.format(
                "%s: %s",
                host.x4(titleId),
                field);
    }
}

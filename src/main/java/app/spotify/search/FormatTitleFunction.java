/*
 * Builds a labelled line such as "Artist: Low" from a string resource id and a field value,
 * formatted as label, colon, space, value; a null or empty field returns null instead.
 */
package app.spotify.search;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.Objects;
import com.annimon.stream.function.BiFunction;

public final class FormatTitleFunction implements BiFunction {
    public final SpotifySearchFragment host;

    public FormatTitleFunction(final SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final Object apply(final Object titleValue, final Object fieldValue) {
        final Fragment host = this.host;
        // A null titleValue fails when it is unboxed for getText.
        final Integer titleId = (Integer) titleValue;
        final String field = (String) fieldValue;

        Objects.requireNonNull(host);
        return TextUtils.isEmpty(field) ? null : String.format(
                "%s: %s",
                host.getText(titleId),
                field);
    }
}

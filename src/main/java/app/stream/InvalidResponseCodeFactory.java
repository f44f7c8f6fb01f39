/*
 * Builds the exception that resolvePlaylist throws when its HEAD or GET request fails. The
 * exception is an InvalidResponseCodeException carrying the code, the message, the request's
 * headers and the DataSpec being resolved.
 */
package app.stream;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import com.google.android.exoplayer2.upstream.DataSpec;

public final class InvalidResponseCodeFactory implements PlaylistHttpDataSource.ResponseErrorFactory {

    public final DataSpec dataSpec;

    public InvalidResponseCodeFactory(final DataSpec dataSpec) {
        this.dataSpec = dataSpec;
    }

    @NonNull
    @Override
    public IOException createException(
            final @NonNull Request request, final Response response) {
        final int responseCode = response.code();
        final IOException cause = new HttpDataSource.InvalidResponseCodeException(
                responseCode, response.message(),
                request.headers().toMultimap(),
                dataSpec);
        // Only a 416 response gets a DataSourceException attached as the cause, so callers can
        // tell it apart by inspecting the cause chain.
        if (responseCode == 416) {
            cause.initCause(new DataSourceException(0));
        }
        return cause;
    }
}

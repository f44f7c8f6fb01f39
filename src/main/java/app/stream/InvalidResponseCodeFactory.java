package app.stream;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import qe.d0_2;
import qe.h0_2;

/**
 * Builds the exception thrown when a playlist probe or fetch gets an unsuccessful response, tagged
 * with this data spec.
 */
public final class InvalidResponseCodeFactory implements PlaylistHttpDataSource.ResponseErrorFactory {

    public final k8.i_2 dataSpec;

    public InvalidResponseCodeFactory(final k8.i_2 dataSpec) {
        this.dataSpec = dataSpec;
    }

    @NonNull
    @Override
    public IOException createException(
            final @NonNull d0_2 request, final h0_2 response) {
        final int responseCode = response.d;
        final IOException cause = new HttpDataSource.InvalidResponseCodeException(
                responseCode, response.e,
                request.c.h(),
                dataSpec);
        // A 416 gets a DataSourceException with reason 0 as its cause, so callers can tell it
        // apart.
        if (responseCode == 416) {
            cause.initCause(new DataSourceException(0));
        }
        return cause;
    }
}

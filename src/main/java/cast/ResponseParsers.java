/*
 * Stateless factory shared through INSTANCE; the exception message is built from the response's
 * status code, its reason phrase and the request URL.
 */
package cast;

import androidx.annotation.NonNull;

import java.io.IOException;

import app.stream.PlaylistHttpDataSource;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns an unsuccessful answer while a playlist link is resolved for casting into an IOException
 * naming the status, which MediaInfoLoader treats as "nothing to load".
 */
public final class ResponseParsers implements PlaylistHttpDataSource.ResponseErrorFactory {
    public static final ResponseParsers INSTANCE = new ResponseParsers();

    @NonNull
    @Override
    public IOException createException(@NonNull Request request, @NonNull Response response) {
        // Example: a 404 with reason "Not Found" gives "404 Not Found: " followed by the full URL;
        // the response body is not read.
        return new IOException(response.code() + " " + response.message() + ": " + request.url());
    }
}

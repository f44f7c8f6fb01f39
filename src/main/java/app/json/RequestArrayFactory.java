/*
 * Allocates an ApiRequest array of the given length, with every slot null; for example, 3 gives
 * three empty slots. The URI read beforehand is discarded.
 */
package app.json;

import android.net.Uri;
import com.annimon.stream.function.IntFunction;

public final class RequestArrayFactory implements IntFunction {
    public static final RequestArrayFactory INSTANCE = new RequestArrayFactory();

    @Override
    public Object apply(int arg) {
	// Reading the field initialises SpotifyAuth
	Uri upsellUri = SpotifyAuth.UPSELL_URI;
	return new SpotifyAuth.RequestTask.ApiRequest[arg];
    }
}

package app.json;

import android.net.Uri;

public final class RequestArrayFactory implements w1.o_2 {
    public static final RequestArrayFactory INSTANCE = new RequestArrayFactory();

    @Override
    public Object a(int arg) {
	// Reading the field initialises SpotifyRequests
	Uri upsellUri = SpotifyRequests.UPSELL_URI;
	// Returns an array with arg null slots; a negative arg throws NegativeArraySizeException.
	return new SpotifyRequests.RequestTask.ApiRequest[arg];
    }
}

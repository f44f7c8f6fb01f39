/*
 * GoogleApiClient whose supportsFeature and isAvailable both throw UnsupportedOperationException
 * carrying the message field, which stays null unless it is set.
 */
package app.api.call;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class UnsupportedFeatureStub extends GoogleApiClient {
    public String message;

    @Override
    public boolean supportsFeature(Api<?> api) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public boolean isAvailable() {
        throw new UnsupportedOperationException(this.message);
    }
}

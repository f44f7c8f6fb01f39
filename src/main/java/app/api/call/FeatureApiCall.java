package app.api.call;

import com.google.android.gms.common.Feature;

/**
 * A call that declares the features it needs.
 */
public abstract class FeatureApiCall extends BaseApiCall {
    /**
     * The key goes unchanged to BaseApiCall. RegisterCall passes 3 and UnregisterCall passes 4.
     */
    public FeatureApiCall(int methodkey) {
        super(methodkey);
    }

    /**
     * Returns the features this call needs.
     */
    public abstract Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> connection);

    /**
     * Whether missing features should be resolved automatically.
     */
    public abstract boolean isAutoResolve(ApiManager.ClientConnection<?> connection);
}

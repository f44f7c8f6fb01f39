package app.api.call;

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
    public abstract b9.ServiceFeature[] getRequiredFeatures(ApiManager.ClientConnection<?> connection);

    /**
     * Whether missing features should be resolved automatically.
     */
    public abstract boolean isAutoResolve(ApiManager.ClientConnection<?> connection);
}

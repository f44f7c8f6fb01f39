package app.api.call;

/**
 * Every query throws with message, which stays null until it is set.
 */
public class UnsupportedFeatureStub extends c9.ApiClient {
    public String message;

    @Override
    public boolean supportsFeature(c9.ServiceApi<?> api) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public boolean isAvailable() {
        throw new UnsupportedOperationException(this.message);
    }
}

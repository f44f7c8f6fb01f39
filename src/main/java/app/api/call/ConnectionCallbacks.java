package app.api.call;

/**
 * Holds the connection so tasks such as ConnectionDisconnectTask can reach its client.
 */
public final class ConnectionCallbacks implements f9.BaseServiceClient.ConnectionCallback {
    public final ApiManager.ClientConnection connection;

    public ConnectionCallbacks(ApiManager.ClientConnection connection) {
        this.connection = connection;
    }
}

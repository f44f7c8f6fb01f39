/*
 * Holds the ApiManager client connection, so that code given these callbacks, such as
 * ConnectionDisconnectTask, can reach its client.
 */
package app.api.call;

import com.google.android.gms.common.internal.BaseGmsClient;

public final class ConnectionCallbacks implements BaseGmsClient.BaseConnectionCallbacks {
    public final ApiManager.ClientConnection connection;

    public ConnectionCallbacks(ApiManager.ClientConnection connection) {
        this.connection = connection;
    }
}

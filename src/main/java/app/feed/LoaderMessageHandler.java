/*
 * Dispatches Handler messages to a NetworkLoader, reading message.what as an ordinal of
 * NetworkLoader.RefreshTrigger.
 */
package app.feed;

import android.os.Handler;
import android.os.Message;

public final class LoaderMessageHandler implements Handler.Callback {
    public final NetworkLoader loader;

    public LoaderMessageHandler(NetworkLoader loader) {
        this.loader = loader;
    }

    @Override
    public final boolean handleMessage(Message message) {
        final NetworkLoader loader = this.loader;
        // A what beyond the enum throws ArrayIndexOutOfBoundsException, and unhandled triggers
        // throw IllegalStateException; handled messages return true.
        switch (NetworkLoader.RefreshTrigger.values()[message.what]) {
            case NETWORK_CALLBACK:
                loader.handleMessage(message);
                break;
            case CHANGE_CONTENT:
                loader.onContentChanged();
                break;
            default: throw new IllegalStateException();
        }
        return true;
    }
}

/*
 * Handler callback that handles no message: returning false lets the Handler fall through to its
 * own handleMessage.
 */
package app.cast;

import android.os.Handler;
import android.os.Message;

public final class DefaultHandlerCallback implements Handler.Callback {

    public static final DefaultHandlerCallback INSTANCE = new DefaultHandlerCallback();

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}

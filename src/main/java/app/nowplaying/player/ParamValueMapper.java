/*
 * Forwards every message of a Handler built with this callback to the transport fragment's
 * onHandlerMessage. That method's return value tells the Handler whether the message was handled.
 */
package app.nowplaying.player;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the transport fragment's messages to onHandlerMessage.
 */
public final class ParamValueMapper implements Handler.Callback {

    public final BaseTransportFragment fragment;

    public ParamValueMapper(BaseTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return fragment.onHandlerMessage(msg);
    }
}

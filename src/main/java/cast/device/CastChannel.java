/*
 * Represents one message namespace on a cast connection. It checks the namespace, keeps a logger
 * whose prefix can carry a session label, and sends text messages through an attached MessageSink.
 * Request ids come from a counter held on the sink. Each send attaches a SendMessageResultCallback
 * built from the sink and the request id. setSink must attach a sink before nextRequestId or
 * sendTextMessage do any work; passing null detaches it and triggers onSinkDetached.
 */
package cast.device;

import android.text.TextUtils;

import com.google.android.gms.internal.cast.zzq;

import java.util.Objects;

import t8.CastClient;
import t8.SendMessageResultCallback;

public class CastChannel {

    private MessageSink sink;
    private final String namespace;
    public final CastLogger logger;

    public CastChannel(String namespace, String prefix, String sessionId) {

        CastUtils.checkNamespace(namespace);
        this.namespace = namespace;
        this.logger = new CastLogger(prefix);

        // A null label is ignored, so the prefix stays as the CastLogger constructor set it.
        this.setSessionLabel(null);
    }

    public final String getNamespace() {
        return namespace;
    }

    public final void setSessionLabel(String label) {
        CastLogger logger = this.logger;

        if (!TextUtils.isEmpty(label)) {
            Objects.requireNonNull(logger);
            // Example: label "abc" gives the prefix "[abc] ".
            logger.prefix = TextUtils.isEmpty(label) ? null : String.format("[%s] ", label);
        }
    }

    public void onTextMessageReceived(String text) {
        throw null;
    }

    public void onRequestFailed(long requestId, int statusCode) {
        throw null;
    }

    public final void setSink(MessageSink sink) {
        this.sink = sink;

        // Only detaching with null calls onSinkDetached; replacing one sink with another does not.
        if (sink == null) {
            this.onSinkDetached();
        }
    }

    public void onSinkDetached() {
        throw null;
    }

    public final long nextRequestId() {
        if (this.sink == null) {
            logger.log("Attempt to generate requestId without a sink");
            // Without a sink the caller gets 0 instead of an exception.
            return 0;
        }

        // Pre-increments the counter kept on the sink, so the first id is 1 and each call adds
        // one. The cast throws ClassCastException if the sink is not a
        // CastClient.ClientMessageSink.
        return ++((CastClient.ClientMessageSink) this.sink).requestCounter;
    }

    public final void sendTextMessage(String text, long requestId, String description) {
        logger.getClass();
        if (this.sink == null) {
            logger.log("Attempt to send text message without a sink");
            return;
        }

        String namespace = this.namespace;
        CastClient.ClientMessageSink impl = (CastClient.ClientMessageSink) this.sink;
        zzq client = impl.client;
        // A sink with no client throws, unlike a missing sink, which only logs and returns.
        if (client == null) {
            throw new IllegalStateException("No GoogleApiClient available");
        }

        // The request id travels with the result callback so the outcome can be matched to this
        // request.
        client.sendMessage(namespace, text).setResultCallback(new SendMessageResultCallback(impl, requestId));
    }
}

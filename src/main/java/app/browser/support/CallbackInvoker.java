/*
 * Callback that casts its data to a PlaybackUpdateTask listener's Done and calls onDone with null;
 * the shared INSTANCE holds no state.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.archive.segments.ProviderBatchOps;

import util.callback.Callback;

public final class CallbackInvoker implements Callback {

    public static final CallbackInvoker INSTANCE = new CallbackInvoker();

    @Override
    public final void invokeCallback(Object data) {
        ProviderBatchOps.PlaybackUpdateTask.Listener.Done done =
            (ProviderBatchOps.PlaybackUpdateTask.Listener.Done) data;
        String tag = PlayerMediaBrowserService.TAG;
        done.onDone(null);
    }

    public CallbackInvoker() {}
}

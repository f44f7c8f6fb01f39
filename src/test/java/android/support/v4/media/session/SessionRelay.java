/*
 * Builds a MediaControllerCompat for tests whose inner implementation is swapped by reflection for
 * a dynamic proxy. The proxy answers getTransportControls with controls that call the given
 * session callback directly, and turns sendCommand into callback.onCommand. Every other method
 * goes to the controller's original implementation. The swap replaces the private mImpl field in
 * place, so it is finished before the controller is returned.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.RatingCompat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Robolectric's framework session passes no controller call on to the session's callback. The
 * controller made here hands the app's transport controls and commands to that callback, as the
 * framework does on a device; everything else is the session's own controller.
 */
public final class SessionRelay {

    private SessionRelay() {
    }

    public static MediaControllerCompat relay(Context context, MediaSessionCompat session,
            final MediaSessionCompat.Callback callback) throws ReflectiveOperationException {
        final MediaControllerCompat controller = new MediaControllerCompat(context, session);
        // The field name must match MediaControllerCompat's private field; if it does not,
        // getDeclaredField throws NoSuchFieldException, which relay passes on as a
        // ReflectiveOperationException.
        final Field implField = MediaControllerCompat.class.getDeclaredField("mImpl");
        implField.setAccessible(true);
        // The original implementation is kept so the proxy can forward every call it does not take
        // over.
        final Object impl = implField.get(controller);
        // Built once per relay, so every getTransportControls call returns the same object.
        final MediaControllerCompat.TransportControls controls = controls(callback);
        // The proxy implements only MediaControllerImpl, which is what lets it be stored in the
        // field that held the original implementation.
        final Object relay = Proxy.newProxyInstance(MediaControllerCompat.class.getClassLoader(),
            new Class<?>[]{MediaControllerCompat.MediaControllerImpl.class}, (proxy, method, args) -> {
                // Methods are matched by name only, so any overload with one of these names would
                // take the same path.
                if (method.getName().equals("getTransportControls")) {
                    return controls;
                }
                if (method.getName().equals("sendCommand")) {
                    // The arguments are cast in order: command, extras, result receiver.
                    callback.onCommand((String) args[0], (Bundle) args[1], (ResultReceiver) args[2]);
                    return null;
                }
                try {
                    // The call is forwarded reflectively to the kept implementation with the same
                    // arguments.
                    return method.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping the cause lets a test see the implementation's own exception
                    // instead of the reflective wrapper.
                    throw e.getCause();
                }
            });
        // From here on, every call on the controller passes through the proxy.
        implField.set(controller, relay);
        return controller;
    }

    private static MediaControllerCompat.TransportControls controls(final MediaSessionCompat.Callback callback) {
        // Each control calls the matching callback method synchronously on the caller's thread,
        // with no session or handler in between.
        return new MediaControllerCompat.TransportControls() {
            @Override public void prepare() { callback.onPrepare(); }
            @Override public void prepareFromMediaId(String mediaId, Bundle extras) { callback.onPrepareFromMediaId(mediaId, extras); }
            @Override public void prepareFromSearch(String query, Bundle extras) { callback.onPrepareFromSearch(query, extras); }
            @Override public void prepareFromUri(Uri uri, Bundle extras) { callback.onPrepareFromUri(uri, extras); }
            @Override public void play() { callback.onPlay(); }
            @Override public void playFromMediaId(String mediaId, Bundle extras) { callback.onPlayFromMediaId(mediaId, extras); }
            @Override public void playFromSearch(String query, Bundle extras) { callback.onPlayFromSearch(query, extras); }
            @Override public void playFromUri(Uri uri, Bundle extras) { callback.onPlayFromUri(uri, extras); }
            @Override public void skipToQueueItem(long id) { callback.onSkipToQueueItem(id); }
            @Override public void pause() { callback.onPause(); }
            @Override public void stop() { callback.onStop(); }
            @Override public void seekTo(long pos) { callback.onSeekTo(pos); }
            @Override public void fastForward() { callback.onFastForward(); }
            @Override public void skipToNext() { callback.onSkipToNext(); }
            @Override public void rewind() { callback.onRewind(); }
            @Override public void skipToPrevious() { callback.onSkipToPrevious(); }
            @Override public void setRating(RatingCompat rating) { callback.onSetRating(rating); }
            @Override public void setRating(RatingCompat rating, Bundle extras) { callback.onSetRating(rating, extras); }
            @Override public void setPlaybackSpeed(float speed) { callback.onSetPlaybackSpeed(speed); }
            @Override public void setCaptioningEnabled(boolean enabled) { callback.onSetCaptioningEnabled(enabled); }
            @Override public void setRepeatMode(int repeatMode) { callback.onSetRepeatMode(repeatMode); }
            @Override public void setShuffleMode(int shuffleMode) { callback.onSetShuffleMode(shuffleMode); }
            // The custom-action object is reduced to its action string, because the callback takes
            // a string.
            @Override public void sendCustomAction(PlaybackStateCompat.CustomAction customAction, Bundle args) { callback.onCustomAction(customAction.getAction(), args); }
            @Override public void sendCustomAction(String action, Bundle args) { callback.onCustomAction(action, args); }
        };
    }
}

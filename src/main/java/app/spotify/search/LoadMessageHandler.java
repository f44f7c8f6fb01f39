/*
 * Takes results that a background load posts to a Handler and hands them to the
 * SpotifySearchFragment's callbacks on the handler's thread. Each Message carries an action
 * ordinal in what and a SpotifyAuth.Result in obj. Every branch first checks the fragment's
 * cancellationSignal; three branches also need a context and a view, and the remaining one needs
 * the fragment's adapter instead. When the result's objects value is present, it goes to a
 * callback built from the fragment and the result.
 */
package app.spotify.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.json.SpotifyAuth;
import app.json.SpotifyAuth.JsonParsers;

import org.json.JSONArray;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class LoadMessageHandler implements Handler.Callback {
    /**
     * The fragment whose signal, context, view and adapter every branch reads; each callback is
     * given it too.
     */
    public final SpotifySearchFragment owner;

    public LoadMessageHandler(SpotifySearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // values()[what].ordinal() is what itself, so each case number equals the action's
        // ordinal; a what outside the enum's range fails at the array index before the switch is
        // reached.
        switch (SpotifySearchFragment.PostExecuteAction.values()[message.what].ordinal()) {
            case 0: {
                // Results that arrive after cancellation, or while getContext() returns null, are dropped.
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.getContext();
                    if (context != null) {
                        SpotifyAuth.Result result = (SpotifyAuth.Result) message.obj;
                        View view = owner.getView();
                        // A null view or a null result feeds null into the stream, which leaves
                        // first empty so no callback runs; withoutNulls drops any null element
                        // before findSingle.
                        Optional first = Stream.ofNullable(view != null && result != null
                                ? result.objects
                                : null)
                                .withoutNulls()
                                .findSingle();
                        // The callback is created before the value check but does nothing until
                        // accept is called with a non-null value.
                        SaveTracksCallback callback = new SaveTracksCallback(owner, result, context, view);
                        Object value = first.orElse(null);
                        if (value != null) {
                            callback.accept(value);
                        }
                    }
                }
                break;
            }

            case 1: {
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.getContext();
                    if (context != null) {
                        SpotifyAuth.Result result = (SpotifyAuth.Result) message.obj;
                        View view = owner.getView();
                        Optional first = Stream.ofNullable(view != null && result != null
                                ? result.objects
                                : null)
                                .withoutNulls()
                                .findSingle();
                        RemoveSavedTracksCallback callback = new RemoveSavedTracksCallback(owner, result,
                                context, view);
                        Object value = first.orElse(null);
                        if (value != null) {
                            callback.accept(value);
                        }
                    }
                }
                break;
            }

            case 2: {
                // This action reads the adapter rather than a context or view; select keeps
                // objects only when it is a JSONArray, so any other type leaves first empty and
                // nothing is passed on.
                if (!owner.cancellationSignal.isCanceled() && owner.adapter != null) {
                    SpotifyAuth.Result result = (SpotifyAuth.Result) message.obj;
                    Optional first = Stream.ofNullable(result != null ? result.objects : null)
                            .select(JSONArray.class)
                            .findSingle();
                    SavedTracksConsumer consumer = new SavedTracksConsumer(owner, result);
                    Object value = first.orElse(null);
                    if (value != null) {
                        consumer.accept(value);
                    }
                }
                break;
            }

            case 3: {
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.getContext();
                    if (context != null) {
                        SpotifyAuth.Result result = (SpotifyAuth.Result) message.obj;
                        View view = owner.getView();
                        // Unlike cases 0 and 1, this lookup has no withoutNulls() step.
                        Optional first = Stream.ofNullable(result != null && view != null
                                ? result.objects
                                : null)
                                .findSingle();
                        PlaylistAddedCallback callback = new PlaylistAddedCallback(owner, result, context,
                                view);
                        Object value = first.orElse(null);
                        if (value != null) {
                            callback.accept(value);
                        }
                    }
                }
                break;
            }

            default:
                // Reached only by an enum constant past the four handled ordinals.
                throw new IllegalArgumentException();
        }

        // True tells the Handler the message is consumed, so its own handleMessage is not called.
        return true;
    }
}

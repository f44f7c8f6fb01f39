package app.spotify.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.json.JsonParsers;

import org.json.JSONArray;

/**
 * Dispatches the results of background requests by message.what, which is taken as an ordinal of
 * PostExecuteAction.
 */
public final class LoadMessageHandler implements Handler.Callback {
    public final SpotifySearchFragment owner;

    public LoadMessageHandler(SpotifySearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // what must be a valid ordinal, or values() throws ArrayIndexOutOfBoundsException. The
        // cases follow the constants' declaration order, so reordering the enum changes the
        // dispatch. Any constant after the fourth hits the default branch and throws.
        switch (SpotifySearchFragment.PostExecuteAction.values()[message.what].ordinal()) {
            case 0: {
                // Results that arrive after cancellation, or while f4() returns null, are dropped.
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.f4();
                    if (context != null) {
                        JsonParsers.Result result = (JsonParsers.Result) message.obj;
                        View view = owner.G;
                        // With no view or no result there is no value, so the callback is not
                        // invoked.
                        v1.r_2 first = v1.u_2.o0(view != null && result != null
                                ? result.requestObjects
                                : null)
                                .z0()
                                .I();
                        SaveTracksCallback callback = new SaveTracksCallback(owner, result, context, view);
                        Object value = first.a;
                        if (value != null) {
                            callback.a(value);
                        }
                    }
                }
                break;
            }

            case 1: {
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.f4();
                    if (context != null) {
                        JsonParsers.Result result = (JsonParsers.Result) message.obj;
                        View view = owner.G;
                        v1.r_2 first = v1.u_2.o0(view != null && result != null
                                ? result.requestObjects
                                : null)
                                .z0()
                                .I();
                        RemoveSavedTracksCallback callback = new RemoveSavedTracksCallback(owner, result,
                                context, view);
                        Object value = first.a;
                        if (value != null) {
                            callback.a(value);
                        }
                    }
                }
                break;
            }

            case 2: {
                // The saved-tracks check needs only the adapter, not a context or a view.
                if (!owner.cancellationSignal.isCanceled() && owner.adapter != null) {
                    JsonParsers.Result result = (JsonParsers.Result) message.obj;
                    v1.r_2 first = v1.u_2.o0(result != null ? result.requestObjects : null)
                            .q0(JSONArray.class)
                            .I();
                    SavedTracksConsumer consumer = new SavedTracksConsumer(owner, result);
                    Object value = first.a;
                    if (value != null) {
                        consumer.a(value);
                    }
                }
                break;
            }

            case 3: {
                if (!owner.cancellationSignal.isCanceled()) {
                    Context context = owner.f4();
                    if (context != null) {
                        JsonParsers.Result result = (JsonParsers.Result) message.obj;
                        View view = owner.G;
                        // Unlike cases 0 and 1, this lookup has no z0() step.
                        v1.r_2 first = v1.u_2.o0(result != null && view != null
                                ? result.requestObjects
                                : null)
                                .I();
                        PlaylistAddedCallback callback = new PlaylistAddedCallback(owner, result, context,
                                view);
                        Object value = first.a;
                        if (value != null) {
                            callback.a(value);
                        }
                    }
                }
                break;
            }

            default:
                throw new IllegalArgumentException();
        }

        // Every handled message reports true. An unknown message has already thrown.
        return true;
    }
}

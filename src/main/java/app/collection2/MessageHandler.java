package app.collection2;

import android.os.Handler;
import android.os.Message;

import app.json.DiscogsRequests;

import org.json.JSONObject;

import v1.r_2;
import v1.u_2;

import util.function.z_2;

import z1.a0_2;

/**
 * The {@link Handler.Callback message dispatcher} for updating the dialog state
 * when data load operations have completed.
 */
public final class MessageHandler implements Handler.Callback {
    public final FolderPickerDialog owner;

    @Override
    public final boolean handleMessage(final Message msg) {
        final FolderPickerDialog owner = this.owner;

        // msg.what carries a MessageKind ordinal; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        switch (FolderPickerDialog.MessageKind.values()[msg.what]) {
            case ON_POST_EXECUTE_DISCOGS_GET_IDENTITY:
                // Results that arrive after onDestroyView cancelled this signal are dropped.
                if (!owner.cancellationSignal.isCanceled()) {
                    final DiscogsRequests.ApiResult result = (DiscogsRequests.ApiResult) msg.obj;

                    final r_2 user = u_2
                            .o0(result != null ? result.objects : null)
                            .z0()
                            .I()
                            .f(JSONObject.class)
                            .b(ResultParser.INSTANCE);

                    final ResultConsumer consumer = new ResultConsumer(owner);
                    final Object value = user.a;
                    // If no user was parsed, the consumer does not run and no folder load starts.
                    if (value != null) {
                        consumer.a(value);
                    }
                }
                // The message counts as handled even when it was dropped.
                return true;
            case ON_POST_EXECUTE_NEW_COLLECTION_FOLDER:
                if (!owner.cancellationSignal.isCanceled()) {
                    final FolderAdapter adapter = owner.adapter;
                    // The adapter is null after onDestroy, so there is no list to update.
                    if (adapter == null) return true;

                    final DiscogsRequests.ApiResult result = (DiscogsRequests.ApiResult) msg.obj;

                    final u_2 stream = u_2
                            .o0(result != null ? result.objects : null)
                            .q0(JSONObject.class);
                    final a0_2 parsed = new a0_2<>(stream.b, FolderParser.INSTANCE);
                    final z1.u_2 filtered = new z1.u_2<>(parsed, new z_2());

                    // there should be only one object in this result
                    final r_2 folder;
                    // Exactly one folder is expected. Zero means no update; more than one throws
                    // on the handler's thread.
                    if (filtered.hasNext()) {
                        final Object first = filtered.next();
                        if (filtered.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        folder = new r_2<>(first);
                    } else {
                        folder = r_2.b;
                    }

                    final FolderListUpdater updater = new FolderListUpdater(owner);
                    final Object value = folder.a;
                    if (value != null) {
                        updater.a(value);
                    }
                }
                return true;
        }

        // Reached only for a MessageKind without a case above.
        throw new IllegalArgumentException();
    }

    public MessageHandler(final FolderPickerDialog owner) {
        super();
        this.owner = owner;
    }
}

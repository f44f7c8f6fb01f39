/*
 * Dispatches request results posted to the dialog's handler, choosing the branch by mapping
 * msg.what back to a MessageKind ordinal. An identity result becomes a UserInfo for
 * ResultConsumer, and a new-folder result becomes a Folder for FolderListUpdater. Once the owner's
 * cancellationSignal is cancelled, both branches ignore the message.
 */
package app.collection2;

import android.os.Handler;
import android.os.Message;

import discogs.DiscogsRequests;

import org.json.JSONObject;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjFilter;

/**
 * The {@link Handler.Callback message dispatcher} for updating the dialog state
 * when data load operations have completed.
 */
public final class MessageHandler implements Handler.Callback {
    public final FolderPickerDialog owner;

    @Override
    public final boolean handleMessage(final Message msg) {
        final FolderPickerDialog owner = this.owner;

        // A what value outside the ordinal range throws from the array access before the final
        // IllegalArgumentException is reached.
        switch (FolderPickerDialog.MessageKind.values()[msg.what]) {
            case ON_POST_EXECUTE_DISCOGS_GET_IDENTITY:
                if (!owner.cancellationSignal.isCanceled()) {
                    final DiscogsRequests.ApiResult result = (DiscogsRequests.ApiResult) msg.obj;

                    // A user is produced only when the result holds a single non-null object that
                    // is a JSONObject. More than one object makes findSingle throw, and a failed
                    // parse leaves no value, so the consumer is not called.
                    final Optional user = Stream
                            .ofNullable(result != null ? result.objects : null)
                            .withoutNulls()
                            .findSingle()
                            .select(JSONObject.class)
                            .map(ResultParser.INSTANCE);

                    final ResultConsumer consumer = new ResultConsumer(owner);
                    final Object value = user.orElse(null);
                    if (value != null) {
                        consumer.accept(value);
                    }
                }
                return true;
            case ON_POST_EXECUTE_NEW_COLLECTION_FOLDER:
                if (!owner.cancellationSignal.isCanceled()) {
                    final FolderAdapter adapter = owner.adapter;
                    if (adapter == null) return true;

                    final DiscogsRequests.ApiResult result = (DiscogsRequests.ApiResult) msg.obj;

                    final Stream stream = Stream
                            .ofNullable(result != null ? result.objects : null)
                            .select(JSONObject.class);
                    // Parsing is lazy, and objects that FolderParser returns null for are dropped
                    // by the filter.
                    final ObjMap parsed = new ObjMap<>(stream.iterator(), FolderParser.INSTANCE);
                    final ObjFilter filtered = new ObjFilter<>(parsed, Predicate.Util.notNull());

                    // there should be only one object in this result
                    final Optional folder;
                    // Takes exactly one parsed folder. A second folder throws, and zero folders
                    // leave the list unchanged.
                    if (filtered.hasNext()) {
                        final Object first = filtered.next();
                        if (filtered.hasNext()) {
                            throw new IllegalStateException("Stream contains more than one element");
                        }
                        folder = Optional.of(first);
                    } else {
                        folder = Optional.empty();
                    }

                    final FolderListUpdater updater = new FolderListUpdater(owner);
                    final Object value = folder.orElse(null);
                    if (value != null) {
                        updater.accept(value);
                    }
                }
                return true;
        }

        throw new IllegalArgumentException();
    }

    public MessageHandler(final FolderPickerDialog owner) {
        super();
        this.owner = owner;
    }
}

/*
 * Shows a single-choice dialog of playlists, optionally followed by an item for creating a new
 * one, and reports the user's choice to a PlaylistDialogListener found on the parent fragment or
 * the activity. All of the dialog's setup comes from the arguments bundle written by newInstance
 * and read in onCreateDialog. PlaylistMembershipLoader queries playlists and marks the ones that
 * already hold given episodes by writing enabledExtraKey and secondaryTextKey into each row, and
 * PlaylistAdapter reads those keys back to disable and annotate rows. PlaylistSelectionLoader
 * finds the sort-order position of the most recently played playlist entry. A row id of -1 marks
 * the new-playlist item throughout.
 */
package app.playlist3;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.einzelcode.woofmoo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.archive.segments.ProviderBatchOps;
import app.playlist4.PlaceholderSupplier;
import app.feed2.ArchiveEpisodeLoader;
import app.playlist4.PlaylistFragment;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.ViewUtils2;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import dialog.BaseDialogFragment;

import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.OptionalLong;
import com.annimon.stream.Stream;

import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntPair;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import util.ArrayUtils;

/**
 * Dialog for selecting a playlist
 */
public final class PlaylistDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Event name with a single constant; nothing else in this class refers to it.
     */
    public enum PlaylistLoaderEvent {
        ON_POST_EXECUTE_QUERY_LAST_UPDATED_PLAYLIST_ENTRY
    }

    /**
     * Both keys are built from the simple class name, e.g. "_PlaylistDialogFragment_ENABLED" and
     * "_PlaylistDialogFragment_SECONDARY_TEXT". The membership loader writes them into playlist
     * rows and the adapter reads them, so both sides must use these constants.
     */
    public static final String enabledExtraKey = String.format("_%s_ENABLED", PlaylistDialogFragment.class.getSimpleName());
    public static final String secondaryTextKey = String.format("_%s_SECONDARY_TEXT", PlaylistDialogFragment.class.getSimpleName());

    /**
     * Cancelled in onDestroyView. A CancellationSignal stays cancelled once cancel is called, so
     * work given this signal after that point is cancelled at once.
     */
    public final CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Built with the one-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment.
     */
    public final Handler handler = new Handler(new PlaybackMessageHandler(this));

    /**
     * Set in onAttach and cleared in onDetach; every callback site checks it for null.
     */
    public PlaylistDialogListener listener;
    /**
     * Created in onCreateDialog and nulled in onDestroyView; onClick reads row ids from it.
     */
    public PlaylistAdapter adapter;

    /**
     * Each method matches one user action: the new-playlist row, a chosen playlist, or the neutral
     * button.
     */
    public interface PlaylistDialogListener {

        /**
         * Called when the item for creating a new playlist is clicked
         *
         * @param fragment Calling object
         */
        void onNewPlaylistRequested(PlaylistDialogFragment fragment);

        /**
         * Called when a playlist is selected
         *
         * @param fragment Calling object
         * @param itemId Identifier for the selected playlist
         */
        void onPlaylistChosen(PlaylistDialogFragment fragment, long itemId, int which);

        /**
         * Called when the neutral button is clicked
         *
         * @param fragment Calling object
         */
        void onNeutralClick(PlaylistDialogFragment fragment);
    }

    /**
     * Task that loads playlists and marks the ones that already contain the episodes
     */
    public static final class PlaylistMembershipLoader extends ProviderBatchOps.ArgsTask {

        /**
         * Qualified names of the {@link PlaylistColumns} id and title columns
         */
        public static final String[] projection;

        /**
         * Episodes whose membership is checked; when null or empty, rows are delivered without
         * membership marks.
         */
        public ArchiveEpisodeLoader.Episode[] playlists;
        /**
         * When false, playlists that already contain one of the episodes are also disabled, not
         * just given the secondary text.
         */
        public boolean enabled;
        /**
         * Passed through unchanged in the MembershipResult, together with title.
         */
        public Parcelable extras;
        public CharSequence title;

        static {
            // Maps the two columns to their qualified names, in the order id then title, and
            // copies them into a String array of the same length.
            final Stream columnStream = Stream.of(new PlaylistColumns[]{PlaylistColumns._ID, PlaylistColumns.TITLE});
            final Function toName = (Function<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
            final Iterator names = new ObjMap<>(columnStream.iterator(), toName);
            final IntFunction generator = String[]::new;
            final ArrayList nameList = new ArrayList<>();

            while (names.hasNext()) {
                nameList.add(names.next());
            }

            final int size = nameList.size();

            // Rejects a list too large for an array; with two columns this check always passes.
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }

            Object[] buffer = new Object[0];

            try {
                // Produces an empty Object array of the right length; if Arrays.copyOf is missing
                // at runtime, ArrayUtils.newArray builds it instead, and nothing needs copying
                // because the source is empty.
                buffer = Arrays.copyOf(buffer, size);
            } catch (NoSuchMethodError e) {
                final Object[] created = (Object[]) ArrayUtils.newArray(buffer, size);
                System.arraycopy(buffer, 0, created, 0, Math.min(size, 0));
                buffer = created;
            }

            // toArray fills the presized buffer, and the values are then copied into a String
            // array made by the generator so the cast to String[] holds.
            final Object[] collected = nameList.toArray(buffer);
            final Object[] array = (Object[]) generator.apply(size);
            System.arraycopy(collected, 0, array, 0, size);
            projection = (String[]) array;
        }

        /**
         * Initializes a new instance of this class
         *
         * @param context Parent context
         * @param cancellationSignal Signal to cancel the current operation
         */
        public PlaylistMembershipLoader(Context context, CancellationSignal cancellationSignal) {
            // The static projection is handed to the base task, so every instance queries the same
            // two columns.
            super(context, cancellationSignal, projection);
        }

        /**
         * Loads the playlists with the given ids and marks the ones that already contain the
         * episodes
         *
         * @param sortKeys Playlist ids as {@link Long} values
         * @return Loaded playlists, or null if a query failed or was canceled
         */
        @Override
        public ArrayList<ContentValues> doInBackground(Long[] sortKeys) {
            final PlaylistColumns id = PlaylistColumns._ID;
            final Context context = getContext();

            final String selection;
            final String[] selectionArgs;
            final Stream keyStream = Stream.of((Long[]) sortKeys);
            final ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            // Unboxes the given Long keys into a primitive long array, keeping their order.
            final long[] ids = Operators.toLongArray(new ObjMapToLong<>(keyStream.iterator(), toLong));

            // With no ids there is no selection, so the query is not restricted by id.
            if (ids.length == 0) {
                selection = null;
                selectionArgs = null;
            } else {
                final ObjGenerate placeholders = new ObjGenerate<>(PlaceholderSupplier.INSTANCE);
                final long count = ids.length;

                if (count < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }

                // Builds one placeholder per id, joined with ", ". For ids {3, 7} the selection is
                // the qualified id name, then IN, then two placeholders in parentheses, and
                // selectionArgs becomes {"3", "7"}, one argument per placeholder in the same
                // order.
                selection = String.format("%s IN (%s)", id.qualifiedName(),
                        TextUtils.join(", ", (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(placeholders, count))).toArray()));

                // Convert ids to string
                final LongStream idStream = LongStream.of(ids);
                // Turns each id into its decimal string, since ContentResolver selection arguments
                // are strings.
                final LongFunction valueOf = String::valueOf;
                final LongMapToObj idStrings = new LongMapToObj<>(idStream.iterator(), valueOf);
                final ArrayList idList = new ArrayList<>();

                while (idStrings.hasNext()) {
                    idList.add(idStrings.next());
                }

                final int size = idList.size();

                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }

                Object[] buffer = new Object[0];

                try {
                    buffer = Arrays.copyOf(buffer, size);
                } catch (NoSuchMethodError e) {
                    final Object[] created = (Object[]) ArrayUtils.newArray(buffer, size);
                    System.arraycopy(buffer, 0, created, 0, Math.min(size, 0));
                    buffer = created;
                }

                final Object[] collected = idList.toArray(buffer);
                // Copies the collected strings into a String array sized to the id count, keeping
                // arguments aligned with the placeholders.
                selectionArgs = new String[size];
                System.arraycopy(collected, 0, selectionArgs, 0, size);
            }

            final ContentResolver cr = context.getContentResolver();
            ArrayList<ContentValues> entries;

            // The cursor is closed by try-with-resources; a null cursor or a cancellation through
            // cancellationSignal leaves entries null, so nothing is delivered and null is
            // returned.
            try (final Cursor cursor = ProviderBatchOps.queryEpisodesByDateCreated(cr, names, selection, selectionArgs, null, cancellationSignal)) {
                entries = cursor == null ? null : CursorUtils.cursorToContentValuesList(cursor, null);
            } catch (OperationCanceledException e) {
                entries = null;
            }

            // Decorate results based on whether each playlist already includes the episodes
            if (entries != null) {
                final ContentResolver resolver = context.getContentResolver();

                // The membership query only runs when there are playlist rows to mark and at least
                // one episode to look for.
                if (!entries.isEmpty() && playlists != null && playlists.length > 0) {
                    final PlaylistEntryColumns playlistId = PlaylistEntryColumns.PLAYLIST_ID;
                    final String[] containsEpisodeProjection = new String[]{ playlistId.qualifiedName() };

                    final Stream episodeStream = Stream.of(playlists);
                    final WhereClauseBuilder toSelection = WhereClauseBuilder.INSTANCE;
                    // WhereClauseBuilder turns each episode into one selection fragment; these are
                    // collected into a String array, one fragment per episode.
                    final ObjMap selections = new ObjMap<>(episodeStream.iterator(), toSelection);
                    final ArrayList selectionList = new ArrayList<>();

                    while (selections.hasNext()) {
                        selectionList.add(selections.next());
                    }

                    final int selectionCount = selectionList.size();

                    if (selectionCount >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }

                    Object[] selectionBuffer = new Object[0];

                    try {
                        selectionBuffer = Arrays.copyOf(selectionBuffer, selectionCount);
                    } catch (NoSuchMethodError e) {
                        final Object[] created = (Object[]) ArrayUtils.newArray(selectionBuffer, selectionCount);
                        System.arraycopy(selectionBuffer, 0, created, 0, Math.min(selectionCount, 0));
                        selectionBuffer = created;
                    }

                    final Object[] collectedSelections = selectionList.toArray(selectionBuffer);
                    final String[] selectionParts = new String[selectionCount];
                    System.arraycopy(collectedSelections, 0, selectionParts, 0, selectionCount);
                    // Joins the fragments with OR, so a playlist entry matches if it belongs to
                    // any one of the episodes.
                    final String containsEpisodeSelection = CursorUtils.joinWithOperator("OR", selectionParts);

                    final Stream argEpisodeStream = Stream.of(playlists);
                    final SelectionBuilder toSelectionArgs = SelectionBuilder.INSTANCE;
                    // SelectionBuilder may return several arguments per episode, so they are
                    // flattened into one list in episode order, matching the order of the
                    // OR-joined fragments.
                    final LsaExtIterator args = new ObjFlatMap<>(argEpisodeStream.iterator(), toSelectionArgs);
                    final ArrayList argList = new ArrayList<>();

                    while (args.hasNext()) {
                        argList.add(args.next());
                    }

                    final int argCount = argList.size();

                    if (argCount >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }

                    Object[] argBuffer = new Object[0];

                    try {
                        argBuffer = Arrays.copyOf(argBuffer, argCount);
                    } catch (NoSuchMethodError e) {
                        final Object[] created = (Object[]) ArrayUtils.newArray(argBuffer, argCount);
                        System.arraycopy(argBuffer, 0, created, 0, Math.min(argCount, 0));
                        argBuffer = created;
                    }

                    final Object[] collectedArgs = argList.toArray(argBuffer);
                    final String[] containsEpisodeSelectionArgs = new String[argCount];
                    System.arraycopy(collectedArgs, 0, containsEpisodeSelectionArgs, 0, argCount);

                    Set containingPlaylists;

                    // Asks the playlist entries table only for the playlist id column of entries
                    // matching any of the episodes.
                    try (final Cursor cursor = resolver.query(ProviderContract.PlaylistEntries.CONTENT_URI, containsEpisodeProjection, containsEpisodeSelection, containsEpisodeSelectionArgs, null, cancellationSignal)) {
                        // A null cursor ends the task with null and, unlike the empty-id case,
                        // skips deliverResult.
                        if (cursor == null) {
                            return null;
                        }

                        // getColumnIndexOrThrow fails at once if the playlist id column is
                        // missing, instead of reading a wrong column.
                        final int index = cursor.getColumnIndexOrThrow(playlistId.columnName());
                        final IntStream positions = IntStream.range(0, cursor.getCount());
                        // Every cursor position is mapped through CursorLongSupplier; null values
                        // are dropped and the rest go into an unmodifiable set, so a playlist
                        // holding several of the episodes appears only once.
                        final CursorLongSupplier readId = new CursorLongSupplier(cursor, index);
                        final IntMapToObj playlistIds = new IntMapToObj<>(positions.iterator(), readId);
                        final Predicate notNull = Predicate.Util.notNull();
                        final Iterator iterator = new ObjFilter<>(playlistIds, notNull);
                        final Collector collector = Collectors.toUnmodifiableSet();
                        final Object container = ((Collector) collector).supplier().get();

                        while (iterator.hasNext()) {
                            final Object playlist = iterator.next();
                            ((Collector) collector).accumulator().accept(container, playlist);
                        }

                        final Function finisher = ((Collector) collector).finisher();
                        // A collector without a finisher returns its container directly, which is
                        // why a null finisher is accepted.
                        containingPlaylists = (Set) (finisher != null ? finisher.apply(container) : container);
                    } catch (OperationCanceledException ignored) {
                        // Cancellation during the membership query ends the task with null and no
                        // delivered result.
                        return null;
                    }

                    // Update entries to include whether the episode is enabled and a secondary description
                    if (!containingPlaylists.isEmpty()) {
                        final String idKey = id.columnName();

                        // The same localized text is written into every matching row.
                        final String containsEpisodeText = context.getString(R.string.playlist_contains_episode);

                        final LazyIterator entryIterator = new LazyIterator<>(entries);
                        // Only rows accepted by ColumnInSetPredicate, built from the id column key
                        // and the set of playlist ids, are changed, and they are changed in place
                        // inside entries.
                        final ColumnInSetPredicate inPlaylist = new ColumnInSetPredicate(idKey, containingPlaylists);
                        final ObjFilter markedEntries = new ObjFilter<>(entryIterator, inPlaylist);

                        while (markedEntries.hasNext()) {
                            final ContentValues entry = (ContentValues) markedEntries.next();
                            entry.put(secondaryTextKey, containsEpisodeText);

                            // With enabled true, matching rows only get the secondary text and
                            // stay clickable; the adapter treats a missing enabled key as enabled.
                            if (!enabled) {
                                entry.put(enabledExtraKey, Boolean.FALSE);
                            }
                        }
                    }
                }

                // Deliver the loaded playlists
                final MembershipResult result = new MembershipResult(Collections.unmodifiableList(entries), title, extras);
                // The result wraps an unmodifiable view of the same list that is returned, along
                // with the title and extras set on this task.
                deliverResult(result, 0, 0);

                return entries;
            }

            // Reached only when the first query failed or was cancelled.
            return null;
        }

        /**
         * Result for playlists
         */
        public static final class MembershipResult {

            /**
             * Rows in query order; each may carry the enabled and secondary text extras set by the
             * loader.
             */
            public final List<ContentValues> entries;
            public final CharSequence title;
            public final Parcelable extras;

            private MembershipResult(List<ContentValues> entries, CharSequence title, Parcelable extras) {
                this.entries = entries;
                this.title = title;
                this.extras = extras;
            }
        }
    }

    /**
     * Task that finds the position of the most recently played playlist entry
     */
    public static final class PlaylistSelectionLoader extends ProviderBatchOps.ListLoadTask {

        /**
         * Initializes a new instance of this class
         *
         * @param context Parent context
         */
        public PlaylistSelectionLoader(Context context, CancellationSignal cancellationSignal) {
            // idColumn is set to the playlist id column of playlist entries for the base task.
            super(context, cancellationSignal);
            idColumn = PlaylistEntryColumns.PLAYLIST_ID;

            // Builds the projection in the order entry id then sort order; buildMessage reads both
            // columns by name.
            final Stream columnStream = Stream.of(new PlaylistEntryColumns[]{PlaylistEntryColumns._ID, PlaylistEntryColumns.SORT_ORDER});
            final Function toName = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
            final ObjMap names = new ObjMap<>(columnStream.iterator(), toName);
            final ArrayList nameList = new ArrayList<>();

            while (names.hasNext()) {
                nameList.add(names.next());
            }

            final int size = nameList.size();

            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }

            Object[] buffer = new Object[0];

            try {
                buffer = Arrays.copyOf(buffer, size);
            } catch (NoSuchMethodError e) {
                final Object[] created = (Object[]) ArrayUtils.newArray(buffer, size);
                System.arraycopy(buffer, 0, created, 0, Math.min(size, 0));
                buffer = created;
            }

            final Object[] collected = nameList.toArray(buffer);
            final String[] projection = new String[size];
            System.arraycopy(collected, 0, projection, 0, size);

            // Most recently played entries first
            this.projection = projection;
            // Descending date played puts the most recently played entry first, which buildMessage
            // relies on when it takes entry 0.
            this.sortOrder = String.format("%s DESC", PlaylistEntryColumns.DATE_PLAYED.qualifiedName());
        }

        /**
         * Extras returned with the result
         */
        public Parcelable extras;

        /**
         * Takes the id of the first row (the most recently played), sorts the rows by sort order
         * ascending, indexes them, and returns the index of the first row whose id equals that id.
         * For rows by date played of id 5 with sort 2, id 9 with sort 0 and id 4 with sort 1, the
         * sorted order is 9, 4, 5, so the position is 2.
         */
        @Override
        public Message buildMessage(ArrayList<ContentValues> entries) {
            // Find the position, in sort order, of the most recently played entry
            int index;

            // An empty result gives position -1 rather than an error.
            if (entries.isEmpty()) {
                index = -1;
            } else {
                final ContentValues entry = entries.get(0);
                final PlaylistEntryColumns idColumn = PlaylistEntryColumns._ID;
                final String idKey = idColumn.columnName();
                final String sortOrderKey = PlaylistEntryColumns.SORT_ORDER.columnName();
                // Reads the id of the most recently played row; this is the id searched for after
                // re-sorting.
                final long id = entry.getAsLong(idKey);

                final LazyIterator entryIterator = new LazyIterator<>(entries);
                final ColumnValueExtractor sortOrderOf = new ColumnValueExtractor(sortOrderKey);
                final ComparatorCompat bySortOrder = new ComparatorCompat<>(ComparatorCompat.comparing(sortOrderOf));
                // ObjSorted reorders the rows by their sort order value; indexed pairs each row
                // with its position in that new order.
                final Stream indexedEntries = Stream.of(new ObjSorted<>(entryIterator, bySortOrder)).indexed();
                final ColumnEqualsPredicate matcher = new ColumnEqualsPredicate(idKey, id);
                final ObjFilter matches = new ObjFilter<>(indexedEntries.iterator(), matcher);

                final Optional firstMatch;

                if (matches.hasNext()) {
                    final Object match = matches.next();
                    firstMatch = Optional.of(match);
                } else {
                    firstMatch = Optional.empty();
                }

                final OptionalInt position;

                if (!firstMatch.isPresent()) {
                    position = OptionalInt.empty();
                } else {
                    // The first element of the IntPair is the position in sort order.
                    final int first = ((IntPair) firstMatch.orElse(null)).getFirst();
                    position = OptionalInt.of(first);
                }

                // Throws if no row matched.
                index = position.orElseThrow();
            }

            // offset and count are passed on to deliverResult together with the position and
            // extras.
            final Pair<Integer, Integer> limits = Pair.create(offset, count);
            return deliverResult(new SelectionResult(index, extras), limits.first, limits.second);
        }

        /**
         * Position is -1 when no entries were loaded.
         */
        public static final class SelectionResult {
            public final int position;
            public final Parcelable extras;

            private SelectionResult(int position, Parcelable extras) {
                this.position = position;
                this.extras = extras;
            }
        }
    }

    /**
     * Adapter over the dialog's rows, including the row with id -1 that stands for creating a new
     * playlist.
     */
    public static final class PlaylistAdapter extends ArrayAdapter<ContentValues> {

        /**
         * Item types: a playlist, or the item for adding a new playlist
         */
        public enum ItemType {
            /**
             * The ordinal of each constant is used as the list view type.
             */
            PLAYLIST, ADD_NEW_PLAYLIST
        }

        /**
         * The array is used as given, so the adapter keeps the order of onCreateDialog's array.
         */
        public PlaylistAdapter(Context context, ContentValues[] entries) {
            super(context, 0, entries);
        }

        /**
         * Stable ids let ListView report checked items by id through getCheckedItemIds, which the
         * positive button handler uses.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Each row's id comes from its playlist id column; the new-playlist row has -1.
         */
        @Override
        public long getItemId(int position) {
            final ContentValues playlist = getItem(position);
            final PlaylistColumns columns = PlaylistColumns._ID;
            final String idKey = columns.columnName();
            return playlist.getAsLong(idKey);
        }

        /**
         * A row is disabled only when it carries the enabled key set to false; a missing key means
         * enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            final ContentValues item = getItem(position);
            return CursorUtils.getAsBooleanOr(item, enabledExtraKey, Boolean.TRUE);
        }

        /**
         * Id -1 selects the new-playlist view type; every other id is a playlist.
         */
        @Override
        public int getItemViewType(int position) {
            final long id = getItemId(position);
            return (id == -1 ? ItemType.ADD_NEW_PLAYLIST : ItemType.PLAYLIST).ordinal();
        }

        /**
         * Two view types, so ListView only recycles a view into a row of the same type.
         */
        @Override
        public int getViewTypeCount() {
            return ItemType.values().length;
        }

        /**
         * Inflates or reuses a row view, sets the icon only on first inflation, then sets the
         * title, tint colors, secondary text and enabled state for the row at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemType type = ItemType.values()[getItemViewType(position)];
            final Context context = getContext();
            final View view;
            final boolean newView;

            // A null convertView means no recycled view of this type is available, so a new one is
            // inflated.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_dialog_default, parent, false);
                newView = true;
            } else {
                view = convertView;
                newView = false;
            }

            final ImageView thumbnail = (ImageView) ViewCompat.requireViewById(view, R.id.image);
            final TextView textPrimary = (TextView) ViewCompat.requireViewById(view, R.id.text_primary);
            final TextView textSecondary = (TextView) ViewCompat.requireViewById(view, R.id.text_secondary);

            // Reused views keep the icon chosen at inflation; this holds because a convertView
            // always comes from a row of the same view type.
            if (newView) {
                // Background and icon depend only on the view type, so they are set once per inflated view
                thumbnail.setBackgroundResource(R.drawable.shape_oval_black);

                final int icon;

                switch (type) {
                    case PLAYLIST:
                        icon = R.drawable.ic_library_music_black_24dp;
                        break;
                    case ADD_NEW_PLAYLIST:
                        icon = R.drawable.ic_add_black_24dp;
                        break;
                    default:
                        throw new IllegalStateException();
                }

                thumbnail.setImageResource(icon);
            }

            final ContentValues playlist = getItem(position);
            CharSequence title;
            final String secondaryText;

            switch (type) {
                case PLAYLIST:
                    final PlaylistColumns titleColumn = PlaylistColumns.TITLE;
                    final String titleKey = titleColumn.columnName();
                    title = playlist.getAsString(titleKey);

                    final CharSequence textOrDefault;

                    // Rows without a title get a fallback name from
                    // PlaylistFragment.adHocPlaylistTitle based on the playlist id.
                    if (title == null) {
                        final long id = getItemId(position);
                        final Resources resources = context.getResources();
                        textOrDefault = PlaylistFragment.adHocPlaylistTitle(resources, id);
                    } else {
                        textOrDefault = title;
                    }

                    // Choose a color based on the playlist title
                    final int tint = ColorUtils.colorForKey(textOrDefault, ColorUtils.Palette.LIGHT);
                    // Both colors come from the displayed text, so rows with a fallback title are
                    // colored from that fallback.
                    final int colorOnTint = ColorUtils.colorForKey(textOrDefault, ColorUtils.Palette.PRIMARY);

                    // Update image color and set the text
                    thumbnail.setBackgroundTintList(ColorStateList.valueOf(tint));
                    thumbnail.setImageTintList(ColorStateList.valueOf(colorOnTint));
                    // The displayed title becomes the fallback text when the stored title was
                    // null.
                    title = textOrDefault;

                    // Set only on rows the membership loader marked; otherwise null, which hides
                    // the secondary text.
                    secondaryText = playlist.getAsString(secondaryTextKey);
                    break;
                case ADD_NEW_PLAYLIST:
                    // The new-playlist row has no secondary text and keeps the untinted icon it
                    // got at inflation.
                    title = context.getText(R.string.new_playlist);
                    secondaryText = null;
                    break;
                default:
                    throw new IllegalStateException();
            }

            textPrimary.setText(title);

            final View[] views = new View[]{
                    thumbnail,
                    textPrimary,
                    textSecondary
            };

            // setTextOrHide returns true when the layout must be recalculated, so only then is a
            // layout pass requested.
            if (ViewUtils2.setTextOrHide(textSecondary, secondaryText)) {
                // The secondary text changed the size of the view
                view.requestLayout();
            }

            // Disabled playlists (not clickable, and indicated by the views' enabled states)
            final boolean enabled = isEnabled(position);

            // Views are enabled or disabled on every bind because reused views may still have the
            // previous row's state.
            for (final View child : views) {
                child.setEnabled(enabled);
            }

            return view;
        }
    }

    /**
     * Looks up the listener from the parent fragment or the activity
     *
     * @param context Parent context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity; select keeps only objects
        // implementing the listener, so with neither the listener is null and callbacks are
        // skipped.
        listener = (PlaylistDialogListener) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(PlaylistDialogListener.class)
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates and returns a default instance of this dialog
     *
     * @param title Title text
     * @param entries Playlists to show
     * @param isAdd Whether to show the item for creating a new playlist
     * @param checkedItem Selected item to show
     * @param applyText Text for the positive button
     * @param cancelText Text for the negative button
     * @param neutralText Text for the neutral button
     * @param extras Extras to pass to the parent fragment's listener
     * @return New default playlist dialog
     */
    public static PlaylistDialogFragment newInstance(CharSequence title, ContentValues[] entries, boolean isAdd, int checkedItem, CharSequence applyText, CharSequence cancelText, CharSequence neutralText, Parcelable extras) {
        // Null texts are not stored, so getCharSequence later returns null for them; a missing
        // positive text also makes a row click choose the playlist at once.
        final Bundle bundle = new Bundle(8);

        if (title != null) {
            bundle.putCharSequence("TITLE", title);
        }

        // Stored as a parcelable array; onCreateDialog keeps only its ContentValues elements.
        bundle.putParcelableArray("CONTENT_VALUES", entries);
        bundle.putBoolean("MUTABLE", isAdd);
        bundle.putInt("CHECKED_ITEM_POSITION", checkedItem);

        if (applyText != null) {
            bundle.putCharSequence("POSITIVE_BUTTON_TEXT", applyText);
        }

        if (cancelText != null) {
            bundle.putCharSequence("NEGATIVE_BUTTON_TEXT", cancelText);
        }

        if (neutralText != null) {
            bundle.putCharSequence("NEUTRAL_BUTTON_TEXT", neutralText);
        }

        // Stored even when null; getExtras returns it.
        bundle.putParcelable("EXTRAS", extras);

        final PlaylistDialogFragment fragment = new PlaylistDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Creates and returns a default instance of this dialog but without an initial item selection
     *
     * @param title Title text
     * @param entries Playlists to show
     * @param isAdd Whether to show the item for creating a new playlist
     * @param extras Extras to pass to the parent fragment's listener
     * @return New default playlist dialog
     */
    public static PlaylistDialogFragment newInstanceWithoutPosition(CharSequence title, ContentValues[] entries, boolean isAdd, Parcelable extras) {
        // INVALID_POSITION means no row starts checked, and no positive, negative or neutral text
        // is stored.
        return newInstance(title, entries, isAdd, ListView.INVALID_POSITION, null, null, null, extras);
    }

    /**
     * Inflates dialog content
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the row array, the adapter and a single-choice Material dialog whose list and
        // buttons all report to this fragment's onClick.
        final Context dialogContext = requireContext();

        // Add the optional "Add new playlist" item for creating playlists
        final List<ContentValues> extraPlaylists;

        // The new-playlist row is a ContentValues with id -1 and a null title, placed after the
        // given playlists so it is always last.
        if (requireArguments().getBoolean("MUTABLE")) {
            final PlaylistColumns id = PlaylistColumns._ID;

            final ContentValues dummyPlaylist = new ContentValues(2);
            dummyPlaylist.put(id.columnName(), -1);
            dummyPlaylist.putNull(PlaylistColumns.TITLE.columnName());

            extraPlaylists = Collections.singletonList(dummyPlaylist);
        } else {
            extraPlaylists = Collections.emptyList();
        }

        // The given rows come first, then the optional new-playlist row, copied into one
        // ContentValues array.
        final ContentValues[] playlists = (ContentValues[]) Stream.concat(
                Stream.of((ContentValues[]) Stream.ofNullable(requireArguments().getParcelableArray("CONTENT_VALUES"))
                        .select(ContentValues.class)
                        .toArray(ContentValuesArrayFactory.INSTANCE)),
                Stream.of(extraPlaylists))
                .toArray(ContentValuesArrayFactoryAlt.INSTANCE);

        // A new adapter is made each time the dialog is created, which replaces the one cleared in
        // onDestroyView.
        adapter = new PlaylistAdapter(dialogContext, playlists);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogContext, R.style.ThemeOverlayMaterialAlertDialog_Centered_ListView);
        builder.setTitle(requireArguments().getCharSequence("TITLE"));
        // The stored checked position, or INVALID_POSITION, sets the initial checked row; row
        // clicks go to onClick with the row position.
        builder.setSingleChoiceItems(adapter, requireArguments().getInt("CHECKED_ITEM_POSITION", ListView.INVALID_POSITION), this);
        // The positive and negative texts may be null, as newInstance only stores non-null texts.
        builder.setPositiveButton(requireArguments().getCharSequence("POSITIVE_BUTTON_TEXT"), this);
        builder.setNegativeButton(requireArguments().getCharSequence("NEGATIVE_BUTTON_TEXT"), this);

        // Neutral button
        // The neutral button is set directly on the builder params, with this fragment as its
        // click listener.
        builder.setNeutralButton(requireArguments().getCharSequence("NEUTRAL_BUTTON_TEXT"), this);

        return builder.create();
    }

    /**
     * Gets the extras object that is attached to the input arguments
     *
     * @return Parcelable object
     */
    public Parcelable getExtras() {
        // Returns whatever newInstance stored, which may be null.
        return requireArguments().getParcelable("EXTRAS");
    }

    /**
     * Clears views and background work
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels work tied to cancelSignal and drops the adapter together with the views.
        cancelSignal.cancel();
        adapter = null;
    }

    /**
     * Releases dependencies
     */
    @Override
    public void onDetach() {
        // Clearing the listener keeps callbacks from reaching a fragment or activity the dialog is
        // no longer attached to.
        super.onDetach();
        listener = null;
    }

    /**
     * Calls the {@link PlaylistDialogListener#onPlaylistChosen} callback if the selected playlist
     * is valid
     *
     * @param id Identifier for the selected playlist
     */
    public final void notifyPlaylistSelected(long id) {
        // The listener receives -1 as the position; the callback and the dismissal only happen
        // when a listener is attached.
        final Integer which = -1;

        if (which != null && listener != null) {
            listener.onPlaylistChosen(this, id, which);

            dismiss();
        }
    }

    /**
     * Enables the positive button only while a row is checked; getButton can return null, which is
     * checked.
     */
    public final void updatePositiveButton() {
        final AlertDialog dialog = (AlertDialog) getDialog();
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (button != null) {
            // With single choice the checked count is 0 or 1.
            button.setEnabled(dialog.getListView().getCheckedItemCount() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on resume so the button state matches the checked row from the start.
        updatePositiveButton();
    }

    /**
     * Calls the playlist listener callback when the item is clicked in the dialog view
     *
     * @param dialog Dialog instance
     * @param which Position in the playlist
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List rows arrive as positions of zero or more; the button cases use the negative
        // DialogInterface constants.
        switch (which) {
            // List item
            default:
                // The row id decides the action: -1 means the new-playlist row.
                final long id = adapter.getItemId(which);

                // The new-playlist row always dismisses the dialog, even with no listener.
                if (id == -1) {
                    if (listener != null) {
                        listener.onNewPlaylistRequested(this);
                    }

                    dismiss();
                } else {
                    // Without a positive button text a row click chooses that playlist at once;
                    // otherwise it only checks the row and updates the positive button.
                    if (requireArguments().getCharSequence("POSITIVE_BUTTON_TEXT") == null) {
                        notifyPlaylistSelected(id);
                    } else {
                        updatePositiveButton();
                    }
                }

                break;
            // Apply button
            case DialogInterface.BUTTON_POSITIVE:
                // Uses the first checked id, which needs the adapter's stable ids; with no checked
                // row nothing is chosen and the dialog stays open.
                final OptionalLong firstId = LongStream.of(((AlertDialog) dialog).getListView().getCheckedItemIds()).findFirst();

                if (firstId.isPresent()) {
                    notifyPlaylistSelected(firstId.getAsLong());
                }

                break;
            // Cancel button
            case DialogInterface.BUTTON_NEGATIVE:
                // The negative button has no callback of its own.
                break;
            // Neutral button
            case DialogInterface.BUTTON_NEUTRAL:
                // The neutral button only forwards to the listener and does not dismiss the dialog
                // here.
                if (listener != null) {
                    listener.onNeutralClick(this);
                }

                break;
        }
    }
}

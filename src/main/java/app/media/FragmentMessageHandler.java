/*
 * Dispatches results that background loaders and provider tasks post back for an
 * AbstractPlaylistFragment, turning each into its next UI step. The message's what field picks a
 * PostExecuteAction, and obj carries that task's result object. Some cases chain further work,
 * such as starting a selection loader or inserting playlist entries and then querying their ids.
 * Others show a dialog under the shared NAVIGATION_DIALOG tag, or a bottom-anchored snackbar with
 * an undo action. Most cases stop early once the fragment's cancellation signal is set.
 */
package app.media;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import dialog.MessageDialogFragment;
import app.feed2.SegmentsParser;
import app.actions.PlaylistsFragment;
import app.player2.ShowDialogFragment;
import app.playlist3.PlaylistDialogFragment;
import data.provider.ShowBookmarkColumns;
import app.archive.segments.BookmarkEpisodeRemoveUndoAction;
import app.archive.segments.BulkInsertClickListener;
import app.archive.segments.IdBatchClickListener;
import app.archive.segments.IdQueryClickListener;
import app.archive.segments.PlaylistUndoAction;
import app.archive.segments.ProviderBatchOps;
import org.threeten.bp.Duration;
import app.util2.SnackbarUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.LongFilter;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;

/**
 * Holds only the fragment. Each branch reads the fragment's cancellation signal, child fragment
 * manager or anchor view when the message arrives, so nothing is cached between messages.
 */
public final class FragmentMessageHandler implements Handler.Callback {
	public final AbstractPlaylistFragment fragment;

	public FragmentMessageHandler(AbstractPlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean handleMessage(Message m) {
		AbstractPlaylistFragment fragment = this.fragment;
		// Shared by the branches that turn inserted row URIs into ids. parseId reads the URI's
		// last path segment as a number.
		ToLongFunction<Uri> idExtractor = ContentUris::parseId;
		// what must be a PostExecuteAction ordinal. A value outside the enum's range fails with
		// ArrayIndexOutOfBoundsException before any branch runs.
		switch (AbstractPlaylistFragment.PostExecuteAction.values()[m.what]) {
			case ON_POST_EXECUTE_QUERY_LAST_UPDATED_PLAYLIST: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				PlaylistsFragment.LastPlayedLoader.LastPlayedResult result = (PlaylistsFragment.LastPlayedLoader.LastPlayedResult) m.obj;
				if (result == null) {
					break;
				}
				Long playlistId = result.playlistId;
				// A result without a playlist id is treated as id 0.
				long id = (playlistId == null ? 0L : playlistId.longValue());
				// The follow-up loader shares the fragment's cancellation signal, so cancelling
				// the fragment also stops it.
				PlaylistDialogFragment.PlaylistSelectionLoader selectionLoader = new PlaylistDialogFragment.PlaylistSelectionLoader(fragment.requireContext(), fragment.cancellationSignal);
				selectionLoader.setCallback(fragment.handler, 1);
				// the id comes back as the two int arguments of the result message
				selectionLoader.offset = (int) (id >> 32);
				selectionLoader.count = (int) id;
				Parcelable extras = result.extras;
				// An AsyncTask can be executed only once, so extras are attached and execute is
				// called only while the loader is still PENDING. Any other status throws.
				if (selectionLoader.getStatus() != AsyncTask.Status.PENDING) {
					throw new IllegalStateException();
				}
				selectionLoader.extras = extras;
				selectionLoader.execute(new Long[]{result.playlistId});
			} break;
			case ON_POST_EXECUTE_QUERY_LAST_UPDATED_PLAYLIST_ENTRY: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				PlaylistDialogFragment.PlaylistSelectionLoader.SelectionResult result = (PlaylistDialogFragment.PlaylistSelectionLoader.SelectionResult) m.obj;
				if (result == null) {
					break;
				}
				// Rebuilds the 64-bit id from arg1 as the high word and arg2 as the low word.
				// Masking arg2 stops a negative low half from sign-extending over the high bits.
				// For example, 0x100000005 splits into 1 and 5 and rejoins to the same value.
				long id = ((long) m.arg1 << 32) | ((long) m.arg2 & 0xFFFFFFFFL);
				int position = result.position;
				// A found position is shifted one place, so 3 becomes 4. The not-found marker -1
				// passes through unchanged.
				position = position != -1 ? position + 1 : position;
				Bundle data = (Bundle) result.extras;
				// The Bundle must hold the EPISODES list plus the SHOW_ID, ART_URI and SEGMENT
				// values that EntryBuilder applies to every entry it builds.
				ArrayList<Parcelable> parcelables = data.getParcelableArrayList("EPISODES");
				String showId = data.getString("SHOW_ID");
				Uri artUri = (Uri) data.getParcelable("ART_URI");
				SegmentsParser.Segment segment = (SegmentsParser.Segment) data.getParcelable("SEGMENT");
				Stream episodes = Stream.of(parcelables);
				// Each parcelled episode is mapped lazily through EntryBuilder. Nothing is built
				// until the loop below pulls from the iterator.
				ObjMap entries = new ObjMap<>(episodes.iterator(), new EntryBuilder(showId, artUri, segment));
				// collect the built entries into a list
				Collector collector = (Collector) Collectors.toUnmodifiableList();
				Object container = collector.supplier().get();
				while (entries.hasNext()) {
					Object entry = entries.next();
					collector.accumulator().accept(container, entry);
				}
				// A collector may have no finisher. In that case the accumulated container itself
				// is passed on as the entries.
				Function finisher = collector.finisher();
				fragment.insertPlaylistEntries(id, position, (Iterable) (finisher != null ? finisher.apply(container) : container));
			} break;
			case ON_POST_EXECUTE_INSERT_PLAYLIST_ENTRIES: {
				Uri[] uris = (Uri[]) m.obj;
				// If nothing was inserted or the fragment is cancelled, neither the snackbar nor
				// the id query runs.
				if (uris == null || uris.length <= 0 || fragment.cancellationSignal.isCanceled()) {
					break;
				}
				View v = fragment.getAnchorView();
				Context context = fragment.requireContext();
				// Without an anchor view only the snackbar is skipped. The id query below still
				// runs.
				if (v != null) {
					CancellationSignal signal = fragment.cancellationSignal;
					int flags = ProviderBatchOps.InsertUrisTask.DEFAULT_KIND;
					int count = uris.length;
					Snackbar made = Snackbar.make(v, context.getResources().getQuantityString(R.plurals.snackbar_playlist_entries_added, count, count), Snackbar.LENGTH_LONG)
							.setAction(R.string.action_undo, new IdQueryClickListener(signal, context, null, uris));
					// Every snackbar in this handler is placed the same way: anchored to the
					// bottom system window inset view with bottom gravity.
					SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
					SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
					made.show();
				}
				Stream uriStream = Stream.of(uris);
				// Turns each inserted URI into its row id and hands the ids to the fragment's
				// entry id query. For example, a URI ending in /42 gives 42.
				fragment.startEntryIdsQuery(Operators.toLongArray(new ObjMapToLong<>(uriStream.iterator(), idExtractor)));
			} break;
			case ON_ARCHIVE_EPISODE_PARSED: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				MetadataLoader.Result result = (MetadataLoader.Result) m.obj;
				FragmentManager manager = fragment.getChildFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// Any dialog already shown under NAVIGATION_DIALOG is removed in the same
				// transaction, so the new dialog replaces it instead of stacking on top.
				Fragment prev = manager.findFragmentByTag("NAVIGATION_DIALOG");
				if (prev != null) {
					ft.remove(prev);
				}
				// A result without a track means parsing failed, so an error message dialog is
				// shown in place of navigation.
				if (result.track == null) {
					MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(null, fragment.getText(R.string.error_post_parse_archive_episode), null);
					dialogFragment.show(ft, "NAVIGATION_DIALOG");
					break;
				}
				Intent intent = (Intent) result.extra;
				Uri data = intent.getData();
				// The intent's data URI is classified by URI_MATCHER, and that result is used as a
				// PlaylistUriType ordinal.
				AbstractPlaylistFragment.PlaylistUriType action = AbstractPlaylistFragment.PlaylistUriType.values()[AbstractPlaylistFragment.URI_MATCHER.match(data)];
				// An episode link that asks to start playback is handled as a listen request
				// instead of opening the episode.
				if (intent.getBooleanExtra("android.intent.extra.START_PLAYBACK", false) && action == AbstractPlaylistFragment.PlaylistUriType.EPISODE) {
					action = AbstractPlaylistFragment.PlaylistUriType.LISTEN;
				}
				// Ordinal 0 shows an episode-only dialog for the track. Ordinal 2 sends an
				// EpisodeRequest starting at zero duration through the fragment. Any other type
				// throws.
				switch (action.ordinal()) {
					case 0: {
						ShowDialogFragment dialogFragment = ShowDialogFragment.newEpisodeOnlyDialog(result.track, null, null);
						dialogFragment.show(ft, "NAVIGATION_DIALOG");
					} break;
					case 2: {
						AbstractPlaylistFragment.EpisodeRequest request = new AbstractPlaylistFragment.EpisodeRequest(result.track, null, Duration.ZERO);
						fragment.sendParcelableArray(request);
					} break;
					default:
						throw new IllegalStateException();
				}
			} break;
			case ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				PlaylistDialogFragment.PlaylistMembershipLoader.MembershipResult result = (PlaylistDialogFragment.PlaylistMembershipLoader.MembershipResult) m.obj;
				FragmentManager fm = fragment.getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				DialogFragment previous = (DialogFragment) fm.findFragmentByTag("NAVIGATION_DIALOG");
				if (previous != null) {
					transaction.remove(previous);
				}
				// The membership rows are copied into a ContentValues array for the dialog.
				// showAllowingStateLoss lets the dialog be committed even after the fragment's
				// state has been saved.
				PlaylistDialogFragment newFragment = PlaylistDialogFragment.newInstanceWithoutPosition(result.title, (ContentValues[]) result.entries.toArray(new ContentValues[0]), true, result.extras);
				newFragment.showAllowingStateLoss(transaction, "NAVIGATION_DIALOG");
			} break;
			case ON_POST_EXECUTE_INSERT_PLAYLISTS: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				ProviderBatchOps.ShowInsertTask.InsertResult result = (ProviderBatchOps.ShowInsertTask.InsertResult) m.obj;
				// Only the first inserted URI is used: its id and the saved state go to
				// onPlaylistRestored. For example, a URI ending in /7 restores playlist 7.
				if (result == null || result.uris.length == 0) {
					break;
				}
				Uri uri = result.uris[0];
				fragment.onPlaylistRestored(ContentUris.parseId(uri), result.state);
			} break;
			case ON_POST_EXECUTE_INSERT_FAVORITE_SHOWS: {
				// This branch checks cancellation only just before the snackbar. A null result
				// array becomes an empty stream, so length ends up 0.
				Stream results = Stream.ofNullable((ContentProviderResult[]) m.obj);
				ObjMap mappedUris = new ObjMap<>(results.iterator(), ProviderResultUriMapper.instance);
				// Provider results are mapped to URIs, and results without one are dropped, so
				// length counts only the rows that produced a URI. Three results with one missing
				// URI give length 2.
				ObjFilter insertedUris = new ObjFilter<>(mappedUris, Predicate.Util.notNull());
				ArrayList list = new ArrayList<>();
				while (insertedUris.hasNext()) {
					list.add(insertedUris.next());
				}
				int length = list.size();
				// Because length comes from an ArrayList size, this guard only trips for lists
				// near Integer.MAX_VALUE.
				if (length >= 2147483639L) {
					throw new IllegalArgumentException("Stream size exceeds max array size");
				}
				// Sizes an empty Object array to length, falling back to reflection where
				// Arrays.copyOf is unavailable. The source is empty, so nothing is copied and the
				// result is a fresh array that toArray fills.
				Object[] array = new Object[0];
				try {
					array = Arrays.copyOf(array, length);
				} catch (NoSuchMethodError e) {
					Object[] resized = (Object[]) Array.newInstance(array.getClass().getComponentType(), length);
					System.arraycopy(array, 0, resized, 0, Math.min(length, 0));
					array = resized;
				}
				Object[] filled = list.toArray(array);
				// The filled Object array is copied into a typed Uri array, which the undo action
				// receives.
				Uri[] uris = new Uri[length];
				System.arraycopy(filled, 0, uris, 0, length);
				Stream uriStream = Stream.of(uris);
				// Counts the ids accepted by ValidIdPredicate. The snackbar appears only when at
				// least one id passes, yet its text uses length, the count of all non-null URIs.
				LongFilter validIds = new LongFilter(new ObjMapToLong<>(uriStream.iterator(), idExtractor), ValidIdPredicate.instance);
				long count = 0L;
				while (validIds.hasNext()) {
					validIds.nextLong();
					count += 1L;
				}
				if ((int) count != 0 && !fragment.cancellationSignal.isCanceled()) {
					View v = fragment.getAnchorView();
					if (v != null) {
						Context context = fragment.requireContext();
						CancellationSignal signal = fragment.cancellationSignal;
						int flags = ProviderBatchOps.ShowValuesTask.DEFAULT_COUNT;
						Snackbar made = Snackbar.make(v, context.getResources().getQuantityString(R.plurals.snackbar_show_bookmarks_added, length, length), Snackbar.LENGTH_LONG)
								.setAction(R.string.action_undo, new PlaylistUndoAction(signal, context, null, uris));
						SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
						SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
						made.show();
					}
				}
			} break;
			case ON_POST_EXECUTE_DELETE_FAVORITE_SHOWS: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				ProviderBatchOps.ArchiveSegmentMergeTask.MergedResult result = (ProviderBatchOps.ArchiveSegmentMergeTask.MergedResult) m.obj;
				// A null result or null providerResults gives an empty iterator, so deleted is 0
				// and no snackbar appears. Otherwise the per-operation row counts are summed:
				// counts 1, 0 and 2 give 3.
				Iterator providerResults = Stream.ofNullable(result == null ? null : result.providerResults).iterator();
				int deleted = 0;
				while (providerResults.hasNext()) {
					deleted += ((ContentProviderResult) providerResults.next()).count.intValue();
				}
				if (deleted == 0) {
					break;
				}
				View v = fragment.getAnchorView();
				if (v != null) {
					Context context = fragment.requireContext();
					ContentValues[] values = result.values;
					CancellationSignal signal = fragment.cancellationSignal;
					int flags = ProviderBatchOps.ArchiveSegmentMergeTask.DEFAULT_ID;
					// The message counts the saved values, not the deleted rows. Undo is offered
					// only when there are values for the listener to use.
					int count = values.length;
					Snackbar made = Snackbar.make(v, context.getResources().getQuantityString(R.plurals.snackbar_show_bookmarks_removed, count, count), Snackbar.LENGTH_LONG);
					if (values.length > 0) {
						made.setAction(R.string.action_undo, new BulkInsertClickListener(signal, context, null, values));
					}
					SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
					SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
					made.show();
				}
			} break;
			case ON_POST_EXECUTE_INSERT_FAVORITE_EPISODES: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				Stream results = Stream.ofNullable((ContentProviderResult[]) m.obj);
				ObjMap mappedUris = new ObjMap<>(results.iterator(), ContentResultUriMapper.instance);
				ObjFilter insertedUris = new ObjFilter<>(mappedUris, Predicate.Util.notNull());
				ArrayList list = new ArrayList<>();
				while (insertedUris.hasNext()) {
					list.add(insertedUris.next());
				}
				int length = list.size();
				if (length >= 2147483639L) {
					throw new IllegalArgumentException("Stream size exceeds max array size");
				}
				Object[] array = new Object[0];
				try {
					array = Arrays.copyOf(array, length);
				} catch (NoSuchMethodError e) {
					Object[] resized = (Object[]) Array.newInstance(array.getClass().getComponentType(), length);
					System.arraycopy(array, 0, resized, 0, Math.min(length, 0));
					array = resized;
				}
				Object[] filled = list.toArray(array);
				Uri[] uris = new Uri[length];
				System.arraycopy(filled, 0, uris, 0, length);
				Iterator uriIterator = Stream.of(uris).iterator();
				// Scans until the first URI whose id is not -1. If there are no URIs, or every id
				// is -1, no snackbar is shown.
				boolean success = false;
				while (uriIterator.hasNext()) {
					if (ContentUris.parseId((Uri) uriIterator.next()) != -1L) {
						success = true;
						break;
					}
				}
				if (!success) {
					break;
				}
				View v = fragment.getAnchorView();
				if (v != null) {
					Context context = fragment.requireContext();
					CancellationSignal signal = fragment.cancellationSignal;
					int flags = ProviderBatchOps.ArchiveEpisodeValuesTask.DEFAULT_FLAGS;
					Snackbar made = Snackbar.make(v, context.getResources().getQuantityString(R.plurals.snackbar_bookmark_episodes_added, length, length), Snackbar.LENGTH_LONG)
							.setAction(R.string.action_undo, new IdBatchClickListener(signal, context, null, uris));
					SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
					SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
					made.show();
				}
			} break;
			case ON_POST_EXECUTE_DELETE_FAVORITE_EPISODES: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				ProviderBatchOps.LoadSegmentsTask.Result result = (ProviderBatchOps.LoadSegmentsTask.Result) m.obj;
				// A null result counts as zero removed rows and ends the branch.
				int count = result == null ? 0 : result.count;
				if (count == 0) {
					break;
				}
				View v = fragment.getAnchorView();
				if (v != null) {
					Context context = fragment.requireContext();
					ContentValues[] values = result.values;
					CancellationSignal signal = fragment.cancellationSignal;
					int flags = ProviderBatchOps.LoadSegmentsTask.NO_FLAGS;
					// As in the show removal branch, the text counts the saved values, and undo
					// needs at least one of them.
					int length = values.length;
					Snackbar made = Snackbar.make(v, context.getResources().getQuantityString(R.plurals.snackbar_bookmark_episodes_removed, length, length), Snackbar.LENGTH_LONG);
					if (values.length > 0) {
						made.setAction(R.string.action_undo, new BookmarkEpisodeRemoveUndoAction(signal, context, null, values));
					}
					SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
					SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
					made.show();
				}
			} break;
			case ON_POST_EXECUTE_SET_FAVORITE_SUBSCRIBED: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				ProviderBatchOps.EpisodesNotifyTask.NotifyResult result = (ProviderBatchOps.EpisodesNotifyTask.NotifyResult) m.obj;
				if (result == null) {
					break;
				}
				// Only a single update that changed at least one row is reported. Zero results,
				// several results or an unchanged row show nothing.
				if (result.results.length != 1 ||
						result.results[0].count.intValue() == 0) {
					break;
				}
				ContentValues values = result.values[0];
				// The subscription state that was written is read back from the values. It picks
				// the added or removed text and seeds the undo listener.
				Boolean subscribed = values.getAsBoolean(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName());
				View v = fragment.getAnchorView();
				if (v != null) {
					int textId = subscribed.booleanValue() ?
							R.string.snackbar_subscription_added : R.string.snackbar_subscription_removed;
					Snackbar made = Snackbar.make(v, textId, Snackbar.LENGTH_LONG);
					Long id = values.getAsLong(ShowBookmarkColumns._ID.columnName());
					// Undo is offered only when the values carry the show's _ID column.
					if (id != null) {
						View.OnClickListener undoListener = new SubscriptionClickListener(fragment, id, subscribed);
						made.setAction(R.string.action_undo, undoListener);
					}
					SnackbarUtils.setAnchorView(made, R.id.system_window_inset_bottom);
					SnackbarUtils.setAnchorGravity(made, Gravity.BOTTOM);
					made.show();
				}
			} break;
			case ON_POST_EXECUTE_QUERY_AUTO_DOWNLOADABLE_PLAYLIST_ENTRIES: {
				if (fragment.cancellationSignal.isCanceled()) {
					break;
				}
				long[] ids = (long[]) m.obj;
				// Only a non-empty id array leads to a requestPlaylistAdd call.
				if (ids == null || ids.length <= 0) {
					break;
				}
				fragment.requestPlaylistAdd(true, ids);
			} break;
			default:
				throw new IllegalStateException();
		}
		return true;
	}
}

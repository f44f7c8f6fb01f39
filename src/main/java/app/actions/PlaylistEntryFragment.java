/*
 * Abstract fragment that answers playlist callbacks. It plays entries or segments through the
 * media session controller, shows the details of a single selected entry in an optional sidebar,
 * and starts background tasks for offset updates, moves and show details. Every task reports to
 * handler3, and the move and detail tasks share cancelSignal, which onDestroyView cancels. View
 * fields are set in onViewCreated and cleared in onDestroyView; the sidebar and its holder exist
 * only when the layout has a sidebar, so sidebar methods return early without one. searchItem
 * holds the expanded menu item, and changes to it, to controllerActive or to the playback state
 * are reported to the host.
 */
package app.actions;

import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.einzelcode.woofmoo.R;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.image.target.DrawableTarget;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.media.AbstractPlaylistFragment;
import app.playlist3.PlaylistDialogFragment;
import app.playlist4.PlaylistEntryItem;
import app.playlist4.PlaylistFragment;
import app.player2.ShowDialogFragment;
import task.ContextTask;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.ViewUtils2;
import ui.WindowInsetsListener;
import com.bumptech.glide.Priority;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;
import com.bumptech.glide.load.Key;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;
import app.ui.listeners.NoOpInsetsListener;

public abstract class PlaylistEntryFragment extends AbstractPlaylistFragment
		implements PlaylistFragment.PlaylistCallbacks {
	/**
	 * Flags for HtmlCompat.fromHtml; zero requests no options, which matches the library's legacy
	 * mode.
	 */
	private static final int FLAG_NONE = 0;

	/**
	 * Shared by the move and show-detail tasks. CancellationSignal cannot be reset, so once
	 * onDestroyView cancels it, it stays cancelled for this fragment instance.
	 */
	public final CancellationSignal cancelSignal = new CancellationSignal();

	/**
	 * Callback target for every task started here; the tasks register with code 0 for segment
	 * offset updates, 1 for show details and 2 for entry moves.
	 */
	public final Handler handler3 = new Handler(new NavigationMessageHandler(this));

	/**
	 * Main content area, whose percent width setSidebarOpen shrinks to make room for the sidebar.
	 */
	public ViewGroup container;

	/**
	 * Menu item that is currently expanded, which need not be the search item; null when none is,
	 * a condition isActive requires.
	 */
	public MenuItem searchItem;

	/**
	 * Null when the layout has no sidebar view.
	 */
	public ViewGroup sidebar;
	/**
	 * Artwork target around the sidebar's show_id text; it is non-null exactly when sidebar is.
	 */
	public ArtworkTarget sidebarHolder;

	/**
	 * Info page URI of the single selected entry, or null; it decides whether the open_web_page
	 * button and its divider show.
	 */
	public Uri currentUri;

	public enum PendingAction { SEEK_TO, ON_POST_EXECUTE_GET_SHOW_INFORMATION,
		ON_POST_EXECUTE_MOVE_ENTRY_PLAYLISTS }

	/**
	 * Glide-style target that draws loaded artwork as the background of a TextView. The real image
	 * is shown untinted and replaces the text, while any other drawable state keeps the text and
	 * takes tintList.
	 */
	public static final class ArtworkTarget extends DrawableTarget<TextView> {
		/**
		 * Set by onEntriesUpdated before each image request, so placeholders already use the
		 * entry's color.
		 */
		public ColorStateList tintList;

		public ArtworkTarget(TextView view) {
			super(view);
		}

		/**
		 * For the loaded resource the tint and text are cleared so the image stands alone. For any
		 * other state the tint is applied and the show id text stays on top.
		 */
		@Override
		public void setDrawable(Drawable resource, DrawableTarget.DrawableState drawableState) {
			TextView show = (TextView) getView();
			show.setBackground(resource);
			show.setBackgroundTintList(drawableState == DrawableTarget.DrawableState.RESOURCE ? null : tintList);

			if (drawableState == DrawableTarget.DrawableState.RESOURCE) {
				show.setText(null);
			}
		}
	}

	/**
	 * This fragment cannot play channels; any call throws UnsupportedOperationException.
	 */
	@Override
	public void playChannel(ShowDialogFragment dialog, int id, boolean force) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onAddBookmarks(PlaylistFragment playlist, ContentValues... entries) {
		executeInsertEntries(entries);
	}

	@Override
	public void onRemoveBookmarks(PlaylistFragment playlist, ArchiveEpisodeLoader.ArchiveShowKey... entryIds) {
		runBatchTask(entryIds);
	}

	/**
	 * Copies segment start offsets onto playlist entries. For each given segment id it reads the
	 * segment's playlist entry id and start offset. If that entry is the one playing (showId), the
	 * offset goes to deliverResult as a Duration. Otherwise an update of the entry's media
	 * position is queued, and all updates are applied as one batch.
	 */
	public static final class UpdatePlaylistTask
			extends ContextTask<Long, Void, ContentProviderResult[]> {
		/**
		 * Media id of the current queue item, parsed from its media URI; null when nothing is
		 * queued, so every row becomes an update.
		 */
		public Long showId;

		public UpdatePlaylistTask(Context context, ContentObserver observer,
				CancellationSignal signal) {
			super(context, signal, observer);
		}

		/**
		 * Returns null when the context is gone, the query yields no cursor or the batch fails. It
		 * returns an empty array when no row needs an update.
		 */
		@Override
		protected ContentProviderResult[] doInBackground(Long... segmentIds) {
			Context context = getContext();
			ContentProviderResult[] results = null;
			if (context != null) {
				long[] ids = Stream.of(segmentIds)
						.mapToLong(LongUnboxer.INSTANCE).toArray();

				ContentResolver resolver = context.getContentResolver();
				SegmentColumns entryIdColumn = SegmentColumns.PLAYLIST_ENTRY_ID;
				SegmentColumns offsetColumn = SegmentColumns.START_OFFSET;
				// The projection uses qualified names, while the indexes below are looked up by
				// the bare column name; getColumnIndexOrThrow throws IllegalArgumentException if
				// one is missing.
				String[] projection = Stream.of(entryIdColumn, offsetColumn)
						.map(SegmentColumns::qualifiedName).toArray(String[]::new);
				// One placeholder per id
				String selection = String.format("%s IN (%s)", SegmentColumns._ID.qualifiedName(),
						TextUtils.join(", ", Stream.<String>generate(UnknownTextSupplier.INSTANCE).limit(ids.length).toList()));
				// Arguments line up one-to-one with the placeholders: ids {4, 9} give the args
				// {"4", "9"} for the two slots of the IN list.
				String[] selectionArgs = LongStream.of(ids).mapToObj(String::valueOf)
						.toArray(String[]::new);

				List<ContentProviderOperation> operations;
				// RowOperationFactory reads this cursor, so the operations must be fully collected
				// inside this block, before try-with-resources closes it.
				try (Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI,
						projection, selection, selectionArgs,
						/* sortOrder */ null, cancellationSignal)) {
					// A null cursor ends the task with a null result.
					if (cursor == null) {
						return results;
					}
					int entryIdIndex = cursor.getColumnIndexOrThrow(
							entryIdColumn.columnName());
					int offsetIndex = cursor.getColumnIndexOrThrow(
							offsetColumn.columnName());
					String columnPosition = PlaylistEntryColumns.MEDIA_POSITION.columnName();
					// The row for the playing entry triggers deliverResult during this mapping and
					// yields null, as do rows without an offset; the filter drops those nulls.
					operations = IntStream.range(0, cursor.getCount())
							.mapToObj(new RowOperationFactory(this, cursor, offsetIndex, entryIdIndex,
									columnPosition))
							.filter(Predicate.Util.<ContentProviderOperation>notNull())
							.collect(Collectors.<ContentProviderOperation>toList());
				}

				// An empty array, rather than null, marks "nothing to update" apart from a
				// failure.
				if (operations.isEmpty()) {
					results = new ContentProviderResult[0];
				} else {
					try {
						// applyBatch takes an ArrayList, so another List type from the collector
						// is copied.
						if (!(operations instanceof ArrayList)) {
							operations = new ArrayList<>(operations);
						}
						// A remote or operation failure returns null and skips all notifications.
						results = resolver.applyBatch("com.dalrato.wfmu.provider",
								(ArrayList<ContentProviderOperation>) operations);
					} catch (RemoteException | OperationApplicationException e) {
						return results;
					}

					ContentObserver observer = this.observer;
					// Results share the operations' order. Each update only matches when the
					// stored position differs, so an entry already at 12000 returns count 0 and is
					// not notified.
					for (int i = 0; i < results.length; i++) {
						if (results[i].count != 0) {
							resolver.notifyChange(operations.get(i).getUri(), observer);
						}
					}
				}
			}
			return results;
		}
	}

	/**
	 * Fills the sidebar from the selection. Exactly one entry shows its details, zero entries show
	 * the no-selection text, and two or more hide both the details and that text. The artwork
	 * request runs in every case, so with no single entry only the placeholder appears.
	 */
	@Override
	public void onEntriesUpdated(PlaylistEntryItem[] entries) {
		if (sidebar == null) {
			return;
		}

		ImageRequestManager requests = AppHelpers.getGlideRequestManagerForFragment(this);
		ScrollView scroll = ViewCompat.requireViewById(sidebar, R.id.info_scroll);
		TextView noSelection = ViewCompat.requireViewById(sidebar, R.id.no_selection);
		PlaylistEntryItem entry = entries.length == 1 ? entries[0] : null;
		scroll.setVisibility(entry == null ? View.GONE : View.VISIBLE);
		noSelection.setVisibility(entries.length == 0 ? View.VISIBLE : View.GONE);

		Context context = requireContext();
		if (entry == null) {
			currentUri = null;
		} else {
			currentUri = entry.getInfoUri();

			// The resolved title also seeds the tint color below.
			CharSequence unknownTitle = entry.getTitle();
			if (TextUtils.isEmpty(unknownTitle)) {
				unknownTitle = getString(R.string.title_unknown);
			}
			ViewCompat.<TextView>requireViewById(scroll, R.id.title).setText(unknownTitle);
			ViewUtils2.setTextOrHide(ViewCompat.requireViewById(scroll, R.id.subtitle),
					entry.getSubtitle());

			// HTML is parsed only for a non-empty description; otherwise the raw value goes to
			// setTextOrHide.
			String description = entry.getDescription();
			CharSequence descriptionWithHtml = description;
			if (!TextUtils.isEmpty(descriptionWithHtml)) {
				descriptionWithHtml = HtmlCompat.fromHtml(description, FLAG_NONE);
			}
			ViewUtils2.setTextOrHide(ViewCompat.requireViewById(scroll, R.id.description),
					descriptionWithHtml);

			ViewCompat.requireViewById(scroll, R.id.open_web_page).setVisibility(
					currentUri == null ? View.GONE : View.VISIBLE);
			ViewCompat.requireViewById(scroll, R.id.divider_buttons).setVisibility(
					currentUri == null ? View.GONE : View.VISIBLE);

			TextView lastPlayed = ViewCompat.requireViewById(scroll, R.id.last_played);
			Instant datePlayed = entry.getDatePlayed();
			// getRelativeDateTimeString reports plays within a day as relative time and older ones
			// as a date, both with the time appended.
			lastPlayed.setText(datePlayed == null ?
					getString(R.string.description_token_unplayed) :
					getString(R.string.playlist_entry_last_played_format,
							DateUtils.getRelativeDateTimeString(context,
									datePlayed.toEpochMilli(),
									DateUtils.SECOND_IN_MILLIS,
									DateUtils.DAY_IN_MILLIS,
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
			// The unplayed icon and its tint apply only to entries never played; played entries
			// have their start drawable cleared.
			Drawable compoundStart = datePlayed == null ? AppCompatResources.getDrawable(context, R.drawable.ic_ext_custom_unplayed_black_16dp) : null;
			lastPlayed.setCompoundDrawablesRelativeWithIntrinsicBounds(compoundStart,
					null, null, null);
			if (compoundStart != null) {
				ViewUtils2.tintCompoundDrawables(lastPlayed,
						AppCompatResources.getColorStateList(context, R.color.unplayed));
			}

			// The show id is written as text on the artwork view and stays visible until a real
			// image clears it.
			TextView info = (TextView) sidebarHolder.getView();
			info.setText(entry.getShowId());

			ColorStateList colors;
			// Streams take the theme's secondary text color. Other entries get a light-palette
			// color from ColorUtils.colorForKey on the resolved title.
			if (entry.isStream()) {
				TypedArray arr = info.getContext().obtainStyledAttributes(new int[] {
						android.R.attr.textColorSecondary});
				try {
					colors = arr.getColorStateList(0);
				} finally {
					// recycle runs even if reading the color throws, returning the TypedArray to
					// the system.
					arr.recycle();
				}
			} else {
				colors = ColorStateList.valueOf(ColorUtils.colorForKey(unknownTitle,
						ColorUtils.Palette.LIGHT));
			}
			sidebarHolder.tintList = colors;
		}

		Object artUri;
		if (entry == null) {
			artUri = null;
		} else {
			artUri = entry.getArtUri();
			// Streams without own artwork fall back to the station logo
			if (artUri == null && entry.isStream()) {
				// If no station matches, artUri stays null and only the placeholder is shown.
				ChannelListParser.Station logo = ChannelListParser.Station.fromId(
						ProviderBatchOps.ifEqual(entry.getArchiveId(), entry.getEpisodeId()));
				if (logo != null) {
					artUri = logo.getLogoUri();
				}
			}
		}
		// Low-priority cached load with cross-fade, corners rounded by margin_dense and an oval
		// placeholder, delivered into sidebarHolder.
		ImageRequestBuilder<Drawable> request = AppHelpers.applyModelToRequest(
				requests.asDrawable(), artUri)
				.applyRequestOptions(Priority.LOW).useCache().useCrossFade()
				.transform(new RoundedCorners(
						context.getResources().getDimensionPixelSize(
								R.dimen.margin_dense)))
				.placeholder(R.drawable.shape_oval_black);
		// The signature joins the cache key only when one is found; a null art model skips the
		// lookup.
		Key signature = artUri == null ? null :
				AppHelpers.getLastModifiedSignature(context, artUri);
		(signature != null ? request.signature(signature) : request)
				.into(sidebarHolder);
	}

	/**
	 * Collapses a different expanded item before this one becomes active, then returns true so the
	 * item may expand.
	 */
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Collapse others
		if (searchItem != null && item.getItemId() != searchItem.getItemId()) {
			searchItem.collapseActionView();
		}
		setActiveMenuItem(item);
		return true;
	}

	/**
	 * Does nothing when the item is already active. Otherwise it records the item and notifies the
	 * host in order: attached, then handleMenuItem for the new item or handleContextItem for the
	 * previous one when clearing, then hidden.
	 */
	public final void setActiveMenuItem(MenuItem item) {
		if (item == searchItem) {
			return;
		}

		MenuItem previous = searchItem;
		searchItem = item;

		PlaylistHost host = sheetHost;
		if (host != null) {
			host.onPlaylistAttached(this);
			MenuItem current = searchItem;
			if (current != null) {
				host.handleMenuItem(this, current);
			} else if (previous != null) {
				host.handleContextItem(this, previous);
			}
			host.onPlaylistHidden(this);
		}
	}

	@Override
	public boolean handleIntent(Intent intent) {
		// The superclass gets the intent first. Otherwise the query goes into an expanded
		// SearchView without submitting it.
		if (super.handleIntent(intent)) {
			return true;
		}

		View item = searchItem == null ? null : searchItem.getActionView();
		if (item instanceof SearchView) {
			((SearchView) item).setQuery(intent.getStringExtra(SearchManager.QUERY),
					false);
			return true;
		}

		return false;
	}

	@Override
	public boolean isActive() {
		// True only when the controller is active, no menu item is expanded and play transport
		// controls exist.
		return controllerActive && searchItem == null &&
				getTransportControls(PlaybackStateCompat.ACTION_PLAY) != null;
	}

	@Override
	public void onEntryUpdated(PlaylistFragment playlist, long entryId, long id) {
		// Plays the segment with the given id.
		playUri(ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, id));
	}

	@Override
	public void onPlayEntry(PlaylistFragment playlist, long id) {
		playUri(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, id));
	}

	/**
	 * Starts an offset update for one segment with no observer and no cancellation signal. showId
	 * stays null when there is no queue item or its queue id is UNKNOWN_ID.
	 */
	@Override
	public void onEntryPositionChanged(PlaylistFragment playlist, long id,
			long segmentId) {
		Context context = getContext();
		UpdatePlaylistTask task = new UpdatePlaylistTask(context, null, null);
		task.setCallback(handler3, 0);
		MediaSessionCompat.QueueItem item = getCurrentQueueItem();
		task.showId = item != null && item.getQueueId() != MediaSessionCompat.QueueItem.UNKNOWN_ID
				? Long.valueOf(ContentUris.parseId(item.getDescription().getMediaUri()))
				: null;
		task.execute(segmentId);
	}

	@Override
	public void onMoveRequested(PlaylistFragment playlist, long[] entryIds) {
		// An empty selection opens no dialog.
		if (entryIds.length == 0) {
			return;
		}

		Bundle state = new Bundle(1);
		// onPlaylistChosen reads the ids back from the dialog extras under this same key.
		state.putLongArray("PLAYLIST_ENTRY_IDS", entryIds);
		prepareSelectPlaylistDialog(getString(R.string.action_move_episode),
				state);
	}

	@Override
	public void onPlaylistChosen(PlaylistDialogFragment dialog, long playlistId,
			int result) {
		long[] entryIds = ((Bundle) dialog.getExtras()).getLongArray(
				"PLAYLIST_ENTRY_IDS");

		// Uses cancelSignal, so a move still running when the view is destroyed sees cancellation
		// before deliverResult.
		MovePlaylistEntriesTask task = new MovePlaylistEntriesTask(requireContext(), cancelSignal, null);
		task.setCallback(handler3, 2);
		task.playlistId = playlistId;
		// Boxes the ids for execute's varargs; the task unboxes them again.
		task.execute(LongStream.of(entryIds).boxed()
				.toArray(Long[]::new));
	}

	@Override
	public void onShowDetails(PlaylistFragment playlist, long episode) {
		// Loads the episode's title, subtitle and show id in the background; results arrive on
		// handler3 with code 1.
		ProviderBatchOps.ListLoadTask task =
				new ProviderBatchOps.ListLoadTask(requireContext(), cancelSignal);
		task.projection = Stream.of(PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE,
				PlaylistEntryColumns.SHOW_ID)
				.map(PlaylistEntryColumns::qualifiedName).toArray(String[]::new);
		task.setCallback(handler3, 1);
		task.execute(episode);
	}

	@Override
	public boolean onFilterExpand(PlaylistFragment playlist, MenuItem item) {
		onMenuItemActionExpand(item);
		return true;
	}

	@Override
	public boolean onFilterCollapse(PlaylistFragment playlist, MenuItem item) {
		// Collapsing clears the active item, which makes the host call handleContextItem with the
		// old item.
		setActiveMenuItem(null);
		return true;
	}

	/**
	 * The playing entry's new position goes to the player.
	 */
	public void onResultLoaded(Duration position) {
		loadMedia(position);
	}

	/**
	 * Moved entries leave the list, so none is selected any more.
	 */
	public void onEntriesMoved(long[] entryIds) {
		onEntriesUpdated(new PlaylistEntryItem[0]);
	}

	/**
	 * Plays only when a controller with a playback state exists, controllerActive is set and the
	 * state offers ACTION_PLAY_FROM_URI; otherwise the call is silently dropped.
	 */
	public void playUri(Uri uri) {
		MediaControllerCompat controller = getSessionController();
		PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
		if (state != null && controllerActive) {
			MediaControllerCompat.TransportControls trans = controller.getTransportControls();
			if (trans != null && AppHelpers.hasPlaybackAction(
					PlaybackStateCompat.ACTION_PLAY_FROM_URI, state)) {
				trans.playFromUri(uri, null);
			}
		}
	}

	@Override
	public void setControllerActive(boolean controllerActive) {
		// Stores the flag checked by isActive and playUri, then reports this fragment to the host
		// again.
		this.controllerActive = controllerActive;
		PlaylistHost host = sheetHost;
		if (host != null) {
			host.onPlaylistAttached(this);
		}
	}

	@Override
	public void onPlaybackStateUpdated(PlaybackStateCompat state) {
		// Each playback change is reported to the host again, after the superclass handles it.
		super.onPlaybackStateUpdated(state);

		PlaylistHost host = sheetHost;
		if (host != null) {
			host.onPlaylistAttached(this);
		}
	}

	/**
	 * Splits the width by percentages: with a sidebar percent of 0.3, open gives the container 0.7
	 * and the sidebar 0.3, and closed gives 1 and 0.
	 */
	public void setSidebarOpen(boolean open) {
		if (sidebar == null) {
			return;
		}

		ConstraintSet set = new ConstraintSet();
		// The root view must be a ConstraintLayout, or this cast throws ClassCastException.
		ConstraintLayout root = (ConstraintLayout) getView();
		set.clone(root);
		final int idContainer = container.getId();
		final int idSidebar = sidebar.getId();
		Resources res = getResources();
		float sidebarPercent = ResourcesCompat.getFloat(res,
				R.dimen.playlist_sidebar_percent);
		set.constrainPercentWidth(idContainer, 1 - (open ? sidebarPercent : 0));
		set.constrainPercentWidth(idSidebar, open ? sidebarPercent : 0);
		set.applyTo(root);
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		PlaylistHost host = sheetHost;
		if (host != null) {
			// Detaches bottomSheetCallback from the host before the views are wired.
			host.removeCallback(this.bottomSheetCallback);
		}

		// The container is required and throws if absent, while the sidebar lookup may return
		// null.
		container = ViewCompat.requireViewById(view, R.id.container);
		sidebar = view.findViewById(R.id.sidebar);
		sidebarHolder = sidebar == null ? null :
				new ArtworkTarget(ViewCompat.requireViewById(sidebar, R.id.show_id));

		view.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
		if (sidebar != null) {
			// Only the sidebar handles window insets itself; the root gets NoOpInsetsListener.
			sidebar.setOnApplyWindowInsetsListener(new WindowInsetsListener(true));
			ViewCompat.requireViewById(sidebar, R.id.open_web_page).setOnClickListener(
					new FragmentClickListener(this));
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels the shared signal, detaches the listeners and drops view references, so later
		// sidebar calls take their null early returns.
		super.onDestroyView();

		cancelSignal.cancel();
		getView().setOnApplyWindowInsetsListener(null);
		if (sidebar != null) {
			sidebar.setOnApplyWindowInsetsListener(null);
			// Sidebar buttons
			IntStream.of(R.id.open_web_page)
					.mapToObj(new QueueItemLookup(this))
					.forEach(child -> ((View) child).setOnClickListener(null));
			sidebar = null;
		}
		sidebarHolder = null;
		container = null;
	}
}

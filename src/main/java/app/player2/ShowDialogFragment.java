/*
 * Shows a dialog for one show's episode list, one archived episode, or one live channel episode,
 * with the page hosted as a child fragment in container_content. onCreate picks the first page
 * from the arguments and adds it. Once that transaction commits, and again on every back stack
 * change, updateShowLoader refreshes the header text, restarts the HtmlPreviewLoader whose id is
 * the current page's FragmentType ordinal, and rebuilds the FAB and toolbar menu. onLoadFinished
 * keeps the artwork URI it finds in episodeUris and loads it into the banner. User actions from
 * menus, bottom buttons and child dialogs either go to an ActionListener taken from the parent
 * fragment or activity, or run as provider tasks that report back through handler using a
 * PendingAction ordinal. All those tasks share cancellationSignal, which onDestroy cancels.
 */
package app.player2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Range;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.transition.TransitionManager;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.material.appbar.AppBarLayout2;
import com.dalrato.wfmu.widget.FloatingBehavior;
import com.dalrato.wfmu.widget.SecondaryButtonConstraintLayout;
import com.einzelcode.woofmoo.R;
import com.google.android.material.animation.ArgbEvaluatorCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.archive.segments.ProviderBatchOps;
import app.config.SelectorsConfig;
import app.detail.SegmentInfoDialog;
import app.dialog2.AppBarDialogFragment;
import app.dialog2.HideAnimatorListener;
import app.episode2.EpisodeFragment;
import app.episodes.EpisodeListFragment;
import app.episodes.EpisodeListModel;
import app.feed.HtmlPreviewLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.feed2.ChannelListParser;
import app.feed2.SegmentsParser.Segment;
import app.json.LastFmUtil;
import app.playlist3.CreatePlaylistDialog;
import app.playlist3.PlaylistDialogFragment;
import util.ArrayUtils;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.EmptyArrays;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.Interpolators;
import app.util2.ThreeTenParcelables;
import app.util2.ViewUtils2;
import data.provider.ShowBookmarkColumns;
import dialog.DismissableCheck;
import ui.statustoken.StatusToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.internal.Params;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import app.image2.ImageRequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import eu.davidea.flexibleadapter.Payload;

/**
 * Acts as the callback target for its own child pages and dialogs: the episode list, the episode
 * page, the playlist dialogs and the segment info dialog.
 */
public final class ShowDialogFragment extends AppBarDialogFragment
		implements EpisodeListFragment.EpisodeListener, EpisodeFragment.EpisodeCallbacks,
		FragmentManager.OnBackStackChangedListener, PlaylistDialogFragment.PlaylistDialogListener,
		CreatePlaylistDialog.Listener, DismissableCheck, LoaderManager.LoaderCallbacks, SegmentInfoDialog.SegmentActionHost {
	public static final int UNSET = 0;

	/**
	 * All callbacks receive the host. The listener is resolved in onAttach and cleared in onDetach, so every
	 * caller checks it for null first.
	 */
	public interface ActionListener {
		/**
		 * Called only from onAddShowToBookmarks, with the row built by
		 * ProviderBatchOps.ShowValuesTask.buildShowValues.
		 */
		void saveShowValues(@NonNull ShowDialogFragment host, @NonNull ContentValues showValues);

		/**
		 * Called from onAddBookmark(EpisodeFragment). pageUri is non-null only when that page is
		 * the current fragment and its loader found a URI.
		 */
		void addEpisodeBookmark(@NonNull ShowDialogFragment host, @NonNull Episode episode,
				@NonNull Instant datePublished, @Nullable String showId, @Nullable Uri pageUri);

		/**
		 * Called from applyEpisodeSegments. A true return makes the caller clear the selection of
		 * a shown episode list.
		 */
		boolean applySegments(@NonNull ShowDialogFragment host, long playlistId, int playUntilSegment,
				@NonNull Iterable<PlayRequest> requests);

		/**
		 * Receives the archive and episode ids of the page's ARCHIVED_EPISODE. Live channel pages
		 * never reach it.
		 */
		void removeBookmark(@NonNull ShowDialogFragment host, int archiveId, int episodeId);

		/**
		 * showId comes from the SHOW_ID argument, which a show dialog must carry.
		 */
		void setShowSubscribed(@NonNull ShowDialogFragment host, String showId, boolean subscribed);

		void removeShow(@NonNull ShowDialogFragment host, String showId);

		/**
		 * The play_now menu action sends a single request with a null uri and the chosen segment.
		 */
		void playEpisodes(@NonNull ShowDialogFragment host, @NonNull Iterable<PlayRequest> requests);

		void handleEpisodeUri(@NonNull ShowDialogFragment host, @Nullable Uri uri, Episode episode,
				String showId);

		/**
		 * Used by play_now when the page has no archived episode but has CHANNEL_ID. The shown
		 * caller always passes true.
		 */
		void playChannel(@NonNull ShowDialogFragment host, int id, boolean shouldShows);

		/**
		 * play_next passes a singleton collection holding the page's archived episode.
		 */
		void queueEpisodes(@NonNull ShowDialogFragment host,
				@NonNull Collection<Episode> episodes, @Nullable Segment segment);

		/**
		 * Immutable value holder. The shown callers leave uri null, and segment may be null when
		 * playlist requests are built without a segment.
		 */
		final class PlayRequest {
			public final Episode episode;
			public final String showId;
			public final Uri uri;
			public final Segment segment;

			public PlayRequest(Episode episode, String showId, Uri uri, Segment segment) {
				this.episode = episode;
				this.showId = showId;
				this.uri = uri;
				this.segment = segment;
			}
		}
	}

	/**
	 * Key of the parcelled Episode in an episode page's extras, in segment dialog extras and in
	 * the loader's saved state. Its presence is how this class tells an archived page from a live
	 * channel page.
	 */
	private static final String ARCHIVED_EPISODE = "ARCHIVED_EPISODE";

	/**
	 * Single tag shared by the segment info and create-playlist dialogs. Each show call removes
	 * any fragment with this tag in the same transaction, so at most one such dialog is kept.
	 */
	private final static String DIALOG = "DIALOG";

	public ActionListener listener;
	/**
	 * While true, a back key press and a touch on the floating scrim collapse the FAB. collapseFab
	 * returns at once while it is false.
	 */
	public boolean expanded;
	/**
	 * Computed once from the first non-empty title in updateTextViews. Later title changes keep
	 * the same scrim color.
	 */
	public Integer headerColor;
	/**
	 * View fields are set in onViewCreated and cleared in onDestroyView, so they are null whenever
	 * there is no view.
	 */
	public SecondaryButtonConstraintLayout playNowButton;
	public SecondaryButtonConstraintLayout playNextButton;
	public TextView expandedTitleView;
	public TextView expandedSubtitleView;
	public TextView descriptionView;
	public TextView dateView;
	public TextView avatarView;
	/**
	 * Wraps a PlayerMessageHandler. Every background task and loader started here gets this
	 * handler with a PendingAction ordinal as its callback code.
	 */
	public final Handler handler;
	/**
	 * Shared by every task and loader started here, and cancelled in onDestroy.
	 */
	public final CancellationSignal cancellationSignal;

	/**
	 * Artwork URIs found by the page loaders, per fragment type.
	 */
	public final ArrayMap<FragmentType, Uri> episodeUris;

	public ShowDialogFragment() {
		PlayerMessageHandler callback = new PlayerMessageHandler(this);
		handler = new Handler(callback);
		cancellationSignal = new CancellationSignal();
		// Sized for the two FragmentType values.
		episodeUris = new ArrayMap<>(FragmentType.values().length);
	}

	@NonNull
	public static EpisodeFragment newArchivedEpisodeFragment(@NonNull Episode episode) {
		Bundle extras = new Bundle(2);
		extras.putParcelable(ARCHIVED_EPISODE, episode);
		// Stored as a long and read back with Instant.ofEpochMilli in updateTextViews. The writer and reader
		// must stay paired.
		extras.putLong("SLOT_START_TIME", episode.slotDate.toEpochMilli());

		Bundle args = new Bundle(6);
		args.putInt("ARCHIVE_ID", episode.archiveId);
		args.putInt("EPISODE_ID", episode.episodeId);
		args.putParcelable("EXTRAS", extras);
		args.putParcelable("SEGMENTS_URI", episode.segmentsUri);
		args.putBoolean("REQUIRE_SEGMENT_START_OFFSET", false);
		args.putSerializable("DATE_PUBLISHED", episode.pubDate);

		EpisodeFragment fragment = new EpisodeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	public static EpisodeFragment newChannelFragment(int channelId, @Nullable Integer episodeId,
			@Nullable Range<Instant> slotTimeRange) {
		Bundle extras = new Bundle(4);
		extras.putInt("CHANNEL_ID", channelId);
		if (episodeId != null) {
			extras.putInt("EPISODE_ID", episodeId);
		}
		// Both bounds are stored only with a range. updateTextViews then marks the page
		// LIVE_ACTIVE while the current time lies within them.
		if (slotTimeRange != null) {
			extras.putLong("SLOT_START_TIME", slotTimeRange.getLower().toEpochMilli());
			extras.putLong("SLOT_END_TIME", slotTimeRange.getUpper().toEpochMilli());
		}

		Bundle args = new Bundle(3);
		args.putInt("CHANNEL_ID", channelId);
		args.putParcelable("EXTRAS", extras);
		args.putBoolean("REQUIRE_SEGMENT_START_OFFSET", false);

		EpisodeFragment fragment = new EpisodeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A dialog for a single episode of a channel.
	 *
	 * @param channelId  channel of the episode
	 * @param episodeId  optional episode ID
	 * @return new instance
	 */
	@NonNull
	public static ShowDialogFragment newEpisodeDialog(int channelId, @Nullable Integer episodeId,
			@Nullable String programTitle, @Nullable String djName,
			@Nullable String[] djNames, @Nullable Parcelable extras) {
		Bundle args = new Bundle(7);

		args.putBoolean("EPISODE_ONLY", true);

		args.putInt("CHANNEL_ID", channelId);
		if (episodeId != null) {
			args.putInt("EPISODE_ID", episodeId);
		}
		if (programTitle != null) {
			args.putString("SHOW_TITLE", programTitle);
		}
		// An empty array is treated like a missing one, so getDjNames still returns the shared
		// empty array.
		if (djNames != null && djNames.length > 0) {
			args.putStringArray("DJ_NAMES", djNames);
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * An episode-only dialog.
	 *
	 * @param episode  whatever is available for the episode
	 * @param showId  of the show, if known
	 * @return new instance
	 */
	@NonNull
	public static ShowDialogFragment newEpisodeOnlyDialog(@NonNull Episode episode, @Nullable String showId,
			@Nullable Parcelable extras) {
		Bundle args = new Bundle(6);

		args.putBoolean("EPISODE_ONLY", true);

		args.putParcelable("EPISODE", episode);
		if (showId != null) {
			args.putString("SHOW_ID", showId);
		}

		if (episode.programTitle != null) {
			args.putString("SHOW_TITLE", episode.programTitle);
		}
		if (episode.djName != null) {
			// A single DJ name is stored as a one-element array so that getDjNames and
			// getDjNamesText read it the same way as a list.
			args.putStringArray("DJ_NAMES", new String[] {episode.djName});
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * A dialog for a single show.
	 *
	 * @param extras  optional arguments passed to listener(s)
	 * @return new instance
	 */
	@NonNull
	public static ShowDialogFragment newShowDialog(
			@Nullable String showId, @Nullable String showTitle, @Nullable String sortTitle,
			@Nullable String[] djNames, @Nullable String showDescription, @Nullable Parcelable extras) {
		// Nulls are stored as they are. A show dialog must still carry a SHOW_ID, or onCreate throws
		// IllegalStateException.
		Bundle args = ArrayUtils.bundleOf(6, "SHOW_TITLE", showTitle, "SHOW_SORT_TITLE", sortTitle);
		args.putStringArray("DJ_NAMES", djNames);
		args.putString("SHOW_DESCRIPTION", showDescription);
		args.putString("SHOW_ID", showId);
		// EXTRAS is stored only when given. The other keys are always written, even with null
		// values.
		if (extras != null) {
			args.putParcelable("EXTRAS", extras);
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public boolean onAddBookmark(@NonNull SegmentInfoDialog dialog) {
		if (!canBookmark(dialog)) {
			return false;
		}

		Bundle args = (Bundle) dialog.getExtras();
		saveEpisodeSegments((Episode) args.getParcelable(ARCHIVED_EPISODE), (Segment) args.getParcelable("SEGMENT"));
		return true;
	}

	/**
	 * The FAB stays shown on an episode page or while episodes are selected. Hiding it also
	 * collapses it if it was expanded.
	 */
	public final void updateFab() {
		FloatingActionButton fab = this.fab;
		if (isEpisodeFragmentShown() || !getArchivedEpisodes().isEmpty()) {
			fab.show();
		} else {
			fab.hide(null);
			collapseFab();
		}
	}

	@Override
	public void onRemoveBookmark(@NonNull EpisodeFragment fragment) {
		if (listener != null) {
			Bundle extras = (Bundle) fragment.getExtras();
			Episode episode;
			if (extras == null) {
				episode = null;
			} else {
				episode = (Episode) extras.getParcelable(ARCHIVED_EPISODE);
			}
			if (episode != null) {
				listener.removeBookmark(this, episode.archiveId, episode.episodeId);
			}
		}
	}

	@Override
	public void onCreatePlaylist(@NonNull CreatePlaylistDialog dialog,
			CharSequence newPlaylistName, boolean selectPlaylist) {
		ProviderBatchOps.ShowInsertTask task = new ProviderBatchOps.ShowInsertTask(
				requireContext(), cancellationSignal, null);
		task.setCallback(handler, PendingAction.ON_POST_EXECUTE_INSERT_PLAYLISTS.ordinal());
		task.extras = dialog.getExtras();
		task.execute(new ContentValues[] {
				ProviderBatchOps.ShowInsertTask.buildShowValues(newPlaylistName.toString(), Instant.now(), selectPlaylist)});
	}

	@Override
	public void onLoaderReset(Loader loader) {
		FragmentType type = FragmentType.values()[loader.getId()];
		episodeUris.remove(type);
	}

	@Override
	public void onPlaylistChosen(@NonNull PlaylistDialogFragment dialog, long playlistId, int playUntilSegment) {
		Bundle extras = (Bundle) dialog.getExtras();
		Episode[] episodes = (Episode[]) Stream.ofNullable(extras.getParcelableArray("EPISODES"))
				.select(Episode.class)
				.toArray(PlaylistArrayFactory.INSTANCE);
		Segment segment = (Segment) extras.getParcelable("SEGMENT");
		applyEpisodeSegments(playlistId, playUntilSegment, episodes, segment);
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Takes an ActionListener from getParentFragment() or getActivity(), in that order, or null when neither implements
		// it.
		listener = (ActionListener) Stream.of(new Object[] {getParentFragment(), getActivity()})
				.select(ActionListener.class)
				.findFirst()
				.orElse(null);
	}

	@Override
	public void onLiveEpisodeClick(@NonNull EpisodeListFragment fragment, @NonNull Point p) {
		if (fragment.getEpisodes().isEmpty()) {
			EpisodeFragment episodeFragment = newChannelFragment(getChannelId(), null,
					getSlotTimeRange());
			episodeFragment.setRevealArguments(new PointF(p.x, p.y), 0.0F, true);
			showFragment(episodeFragment);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The menu goes into this dialog's own toolbar through invalidateOptionsMenu, not into the
		// activity's options menu.
		setHasOptionsMenu(false);

		// Adds this fragment to the getChildFragmentManager().mBackStackChangeListeners list, creating the list on first use. onDestroy removes it,
		// and the two must stay paired.
		FragmentManager fm = getChildFragmentManager();
		fm.addOnBackStackChangedListener(this);

		Fragment fragment = getCurrentFragment();

		FragmentTransaction ft = fm.beginTransaction();
		if (fragment == null) {
			String showId = getShowId();

			if (isEpisodeOnly()) {
				Episode episode = (Episode) getArguments().getParcelable("EPISODE");
				if (episode != null) {
					fragment = newArchivedEpisodeFragment(episode);
				} else {
					fragment = newChannelFragment(getChannelId(),
							AppHelpers.getBundleIntegerOr(getArguments(), "EPISODE_ID", null), getSlotTimeRange());
				}
			} else {
				// A dialog that is not episode-only must carry SHOW_ID.
				if (showId == null) {
					throw new IllegalStateException();
				}
				Range<Instant> slotTimeRange = getSlotTimeRange();
				Bundle listArgs = new Bundle(2);
				listArgs.putString("SHOW_ID", showId);
				if (slotTimeRange != null) {
					// The list page receives the slot range as two epoch-millisecond longs, lower
					// bound first.
					listArgs.putLongArray("SLOT_TIME_RANGE",
							new long[] {slotTimeRange.getLower().toEpochMilli(), slotTimeRange.getUpper().toEpochMilli()});
				}
				fragment = new EpisodeListFragment();
				fragment.setArguments(listArgs);
			}

			// The show's new episodes have now been seen.
			Context context = requireContext();
			ContentValues cv = new ContentValues(2);
			cv.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
			cv.put(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName(), Boolean.FALSE);
			ProviderBatchOps.EpisodesNotifyTask task = new ProviderBatchOps.EpisodesNotifyTask(context, null, cancellationSignal);
			// Unlike the update in onEpisodesLoaded, which calls loadNotificationPref, this update
			// turns notification off.
			task.notifyNewEpisodes = false;
			task.execute(new ContentValues[] {cv});

			// The page is added without a tag. getCurrentFragment finds it by container id.
			ft.add(R.id.container_content, fragment, null);
		}

		// Start loading once the transaction has been committed.
		final Fragment fragmentFinal = fragment;
		ft.runOnCommit(() -> updateShowLoader(fragmentFinal));
		ft.commit();
	}

	@Override
	public void onNeutralClick(@NonNull PlaylistDialogFragment dialog) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canBookmark(@NonNull SegmentInfoDialog dialog) {
		Bundle args = (Bundle) dialog.getExtras();
		Segment segment = (Segment) args.getParcelable("SEGMENT");
		return args.getParcelable(ARCHIVED_EPISODE) != null && !segment.setBreak;
	}

	@Override
	public Loader<HtmlPreviewLoader.PreviewResult> onCreateLoader(int id, Bundle args) {
		if (args == null) {
			throw new IllegalArgumentException();
		}

		HttpUrl url = HttpUrl.parse(args.getString("URL"));
		Bundle extras = new Bundle(1);
		// The episode travels in the loader's savedState under ARCHIVED_EPISODE, so the result can
		// still be matched to it.
		Episode episode = (Episode) args.getParcelable("EPISODE");
		if (episode != null) {
			extras.putParcelable(ARCHIVED_EPISODE, episode);
		}

		int maxStaleRes = 0;
		HtmlPreviewLoader loader = new HtmlPreviewLoader(requireContext(), false, url);
		// Stops after the first match.
		loader.firstOnly = true;
		// With a selectors config URL, the loader reads the art selector from that config. Without
		// one, it only fetches the page URL.
		String selectorsConfigUrl = args.getString("SELECTORS_CONFIG_URL");
		if (selectorsConfigUrl != null) {
			HttpUrl selectorsUrl = HttpUrl.get(selectorsConfigUrl);
			HtmlPreviewLoader.BodyReader reader = HtmlPreviewLoader.readerFor("art");
			loader.selectorsUrl = selectorsUrl;
			loader.reader = reader;
		}
		loader.savedState = extras;

		// Chooses a max-stale resource per page type. A type with neither resource keeps
		// maxStaleRes at 0 and gets no fallback headers.
		FragmentType fragmentType = FragmentType.values()[id];
		if (fragmentType == FragmentType.EPISODES) {
			maxStaleRes = R.integer.max_stale_response_parse_episodes_page;
		} else if (fragmentType == FragmentType.EPISODE) {
			maxStaleRes = R.integer.max_stale_response_parse_episode_page;
		}

		if (maxStaleRes != 0) {
			// The integer resource is in milliseconds. For example, a value of 60000 gives a cache
			// policy allowing responses up to one minute stale, and a value of 0 adds no fallback
			// headers.
			Duration maxStale = Duration.ofMillis(getResources().getInteger(maxStaleRes));
			if (!maxStale.isZero()) {
				CacheControl.Builder policyBuilder = new CacheControl.Builder();
				policyBuilder.maxStale((int) maxStale.toMillis(), TimeUnit.MILLISECONDS);
				loader.fallbackHeaders = policyBuilder.build();
			}
		}

		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuCompat.setGroupDividerEnabled(menu, true);

		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onCreateOptionsMenu(menu, inflater);
		}
		inflater.inflate(R.menu.dialog_show, menu);

		AppHelpers.tintMenuForActionBar(requireContext(), menu, R.id.add_to_playlist);
	}

	@Override
	public void onScreenStateChanged(boolean on) {
		updateAnimatedIcons();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancellationSignal.cancel();
		getChildFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public void onInteractiveChanged(boolean interactive) {
		updateAnimatedIcons();
	}

	@Override
	public void onDestroyView() {
		// Listeners such as FabClickListener hold this fragment, so they are detached along with
		// the view references. The finally block makes super.onDestroyView run even if a view is already
		// null.
		try {
			toolbar.setOnMenuItemClickListener(null);

			expandedTitleView = null;
			expandedSubtitleView = null;
			descriptionView = null;

			dateView = null;
			avatarView = null;

			fab.setOnClickListener(null);

			playNowButton.getFloatingActionButton().setOnClickListener(null);
			playNowButton = null;
			playNextButton.getFloatingActionButton().setOnClickListener(null);
			playNextButton = null;
		} finally {
			super.onDestroyView();
		}
	}

	@Override
	public boolean onActionCollapse(@NonNull EpisodeFragment fragment, @NonNull MenuItem item) {
		searchMenuItem = null;
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public void onCreateEpisodeContextMenu(@NonNull EpisodeFragment fragment, @NonNull Segment segment,
			boolean bookmarked, @NonNull ContextMenu menu) {
		requireActivity().getMenuInflater().inflate(R.menu.context_episode_segment, menu);

		boolean hasArchivedEpisode = ((Bundle) fragment.getExtras()).containsKey(ARCHIVED_EPISODE);

		MenuItem item = menu.findItem(R.id.add_segment_to_bookmarks);
		item.setVisible(hasArchivedEpisode && !bookmarked);
		menu.findItem(R.id.remove_segment_from_bookmarks).setVisible(hasArchivedEpisode && bookmarked);

		// Applies one enabled state to all four items.
		IntStream ids = IntStream.of(R.id.play_now, R.id.play_next, R.id.add_to_playlist, R.id.copy_link);
		IntFunction findItem = id -> menu.findItem(id);
		IntMapToObj items = new IntMapToObj<>(ids.iterator(), findItem);
		while (items.hasNext()) {
			((MenuItem) items.next()).setEnabled(hasArchivedEpisode && segment.startOffset != null);
		}

		SharedPreferences preferences = getPreferences();
		final Context context = requireContext();
		boolean lastFmActive;
		// Without stored preferences, falls back to checking the login state from the context
		// alone.
		if (preferences == null) {
			lastFmActive = LastFmUtil.isLoggedIn(context);
		} else {
			lastFmActive = LastFmUtil.hasSession(context, preferences);
		}
		menu.setGroupVisible(R.id.group_episode_segment_lastfm, lastFmActive);
		if (lastFmActive) {
			MenuItem loveItem = menu.findItem(R.id.lastfm_love_segment);
			// Loving needs both a title and an artist, and never applies to breaks.
			boolean loveEnabled = !segment.setBreak;
			if (loveEnabled) {
				Stream names = Stream.of(new String[] {segment.title, segment.artist});
				Function trim = (Function<String, String>) AppHelpers::trimOrNull;
				ObjMap trimmed = new ObjMap<>(names.iterator(), trim);
				while (trimmed.hasNext()) {
					if (TextUtils.isEmpty((String) trimmed.next())) {
						loveEnabled = false;
						break;
					}
				}
			}
			loveItem.setEnabled(loveEnabled);
		}
	}

	@Override
	public boolean onAddShowToBookmarks(@NonNull EpisodeListFragment fragment, Instant date) {
		if (listener == null) {
			return false;
		}
		String showTitle = getShowTitle();
		if (TextUtils.isEmpty(showTitle)) {
			return false;
		}
		String showId = getShowId();
		String sortTitle = getArguments().getString("SHOW_SORT_TITLE");
		Uri pageUri = episodeUris.getOrDefault(FragmentType.EPISODES, null);
		ContentValues values = ProviderBatchOps.ShowValuesTask.buildShowValues(requireContext(), showId, showTitle, sortTitle, getDjNames(),
				getArguments().getString("SHOW_DESCRIPTION"), pageUri, date, false);
		listener.saveShowValues(this, values);
		return true;
	}

	@Override
	public void updateScrim() {
		super.updateScrim();

		updateAnimatedIcons();
	}

	@Override
	public View[] createBottomButtons(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		IntStream ids = IntStream.of(R.id.play_next, R.id.play_now);
		ButtonViewFactory factory = new ButtonViewFactory(inflater, container);
		IntMapToObj views = new IntMapToObj<>(ids.iterator(), factory);
		Predicate nonNull = Predicate.Util.notNull();
		Iterator iterator = new ObjFilter<>(views, nonNull);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list.toArray(new View[0]);
	}

	@Override
	public void onAdapterUpdated(@NonNull EpisodeListFragment fragment) {
		updateFab();
		onPrepareOptionsMenu(toolbar.getMenu());
	}

	@Override
	public View createHeaderContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.header_expanded_dialog_show, container, false);
	}

	@Override
	public void onBackStackChanged() {
		updateShowLoader(getCurrentFragment());
	}

	@Override
	public boolean handleBackKey(@NonNull KeyEvent event, boolean dispatched) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (expanded) {
				collapseFab();
				return true;
			}

			Fragment fragment = getCurrentFragment();
			if (fragment instanceof EpisodeListFragment && !getArchivedEpisodes().isEmpty()) {
				// Clear the selection instead of leaving.
				EpisodeListFragment listFragment = (EpisodeListFragment) fragment;
				listFragment.adapter.clearSelection();
				EpisodeListModel adapter = listFragment.adapter;
				int count = adapter.getItemCount();
				Payload payload = Payload.SELECTION;
				adapter.notifyItemRangeChanged(0, count, payload);
				return true;
			}
			// Only pages pushed by showFragment are on the back stack. A root episode page in an
			// episode-only dialog goes to the base class instead.
			if (getChildFragmentManager().getBackStackEntryCount() > 0 && fragment instanceof EpisodeFragment) {
				// Pop the episode page once its hide animation has finished.
				EpisodeFragment episodeFragment = (EpisodeFragment) fragment;
				Animator.AnimatorListener[] listeners = {new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The base call runs with dispatched set to true once the reveal animation
						// has ended.
						ShowDialogFragment.super.handleBackKey(event, true);
					}
				}};
				View view = episodeFragment.getView();
				if (view != null) {
					Animator animator = episodeFragment.getRevealAnimator(view, -1);
					// The hide listener is added before the pop listener, so it runs first when
					// the animation ends.
					Stream allListeners = Stream.concat(
							Stream.of(new HideAnimatorListener[] {new HideAnimatorListener(episodeFragment)}),
							Stream.of(listeners)).withoutNulls();
					while (allListeners.iterator().hasNext()) {
						animator.addListener((Animator.AnimatorListener) allListeners.iterator().next());
					}
					animator.start();
				}
				return true;
			}
		}

		return super.handleBackKey(event, dispatched);
	}

	@Override
	public boolean onEpisodeItemSelected(@NonNull EpisodeFragment fragment, @NonNull Segment segment,
			@Nullable Long segmentId, @NonNull MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_segment_to_bookmarks:
			saveEpisodeSegments((Episode) ((Bundle) fragment.getExtras()).getParcelable(ARCHIVED_EPISODE), segment);
			return true;
		// Checks playlist membership in the background. The result comes back tagged
		// ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG, and args holds the EPISODES and SEGMENT
		// keys that onPlaylistChosen later reads from the playlist dialog's extras.
		case R.id.add_to_playlist: {
			Episode[] episodes = {(Episode) ((Bundle) fragment.getExtras()).getParcelable(ARCHIVED_EPISODE)};
			Bundle args = new Bundle(2);
			args.putParcelableArray("EPISODES", episodes);
			args.putParcelable("SEGMENT", segment);

			PlaylistDialogFragment.PlaylistMembershipLoader loader =
					new PlaylistDialogFragment.PlaylistMembershipLoader(requireContext(), cancellationSignal);
			loader.setCallback(handler, PendingAction.ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG.ordinal());
			loader.playlists = episodes;
			loader.enabled = true;
			loader.extras = args;
			loader.execute(new Long[0]);
			return true;
		}
		case R.id.copy_link: {
			// Uses the application context. When no clipboard service exists, the item is consumed
			// silently.
			ClipboardManager clipboard = ContextCompat.getSystemService(requireContext().getApplicationContext(), ClipboardManager.class);
			if (clipboard == null) {
				return true;
			}

			Episode episode = (Episode) ((Bundle) fragment.getExtras()).getParcelable(ARCHIVED_EPISODE);
			// Copies an M3U stream link for the archived episode, starting at the segment's
			// offset. The context menu enables copy_link only when both are present.
			clipboard.setPrimaryClip(ClipData.newUri(null, null, Uri.parse(
					ArchiveEpisodeLoader.archiveStreamBuilder(episode.archiveId, episode.episodeId,
							ArchiveEpisodeLoader.Format.M3U, segment.startOffset).build().toString())));
			return true;
		}
		case R.id.episode_segment_information:
			showSegmentInfo(fragment, segment);
			return true;
		case R.id.lastfm_love_segment: {
			// trim runs without null checks. The love item is enabled only when both trimmed
			// values are non-empty.
			String title = segment.title.trim();
			String artist = segment.artist.trim();
			Bundle extras = ArrayUtils.bundleOf(2, "TITLE", title, "ARTIST", artist);
			try {
				LastFmUtil.sendLoveStored(requireContext(), cancellationSignal, handler, PendingAction.ON_POST_EXECUTE_LASTFM_LOVE.ordinal(),
						title, artist, extras);
			} catch (GeneralSecurityException | IOException e) {
				// Loving is best effort.
			}
			return true;
		}
		// Queueing needs an archived episode. A live page reaching this case throws.
		case R.id.play_next: {
			if (listener != null) {
				Bundle episodeArguments = (Bundle) fragment.getExtras();
				if (!episodeArguments.containsKey(ARCHIVED_EPISODE)) {
					throw new IllegalStateException();
				}
				Episode episode = (Episode) episodeArguments.getParcelable(ARCHIVED_EPISODE);
				listener.queueEpisodes(this, Collections.singleton(episode), segment);
			}
			return true;
		}
		case R.id.play_now: {
			if (listener != null) {
				Bundle episodeArguments = (Bundle) fragment.getExtras();

				// An archived page plays that episode from the chosen segment. A live page instead
				// plays its channel, and a page with neither key throws.
				if (episodeArguments.containsKey(ARCHIVED_EPISODE)) {
					Episode episode = (Episode) episodeArguments.getParcelable(ARCHIVED_EPISODE);
					ActionListener.PlayRequest pr =
							new ActionListener.PlayRequest(episode, getShowId(), null, segment);
					listener.playEpisodes(this, Collections.singleton(pr));
					return true;
				}

				if (!episodeArguments.containsKey("CHANNEL_ID")) {
					throw new IllegalStateException();
				}
				int channelId = episodeArguments.getInt("CHANNEL_ID");
				listener.playChannel(this, channelId, true);
			}
			return true;
		}
		case R.id.remove_segment_from_bookmarks:
			// Only a segment with a stored database id can be removed. Otherwise the item is
			// consumed without action.
			if (segmentId != null) {
				long id = segmentId;
				ProviderBatchOps.RemoveSegmentsTask task =
						new ProviderBatchOps.RemoveSegmentsTask(requireContext(), cancellationSignal, null);
				task.setCallback(handler, PendingAction.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
				task.notifyOnChange = true;
				task.execute(Long.valueOf(id));
			}
			return true;
		case R.id.share: {
			// Joins the non-empty fields with newlines. For example, title "A", a null artist and
			// album "B" give "A\nB". When all three are empty, nothing is shared.
			String text = TextUtils.join("\n",
					Stream.of(new String[] {segment.title, segment.artist, segment.album})
							.filterNot(TextUtils::isEmpty)
							.collect(Collectors.toList()));
			if (!TextUtils.isEmpty(text)) {
				Intent intent = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, text);
				PackageManager pm = requireContext().getPackageManager();
				// Both the plain intent and the chooser must resolve, and a SecurityException from
				// starting the chooser is ignored.
				if (intent.resolveActivity(pm) != null) {
					Intent chooserIntent = Intent.createChooser(intent, getText(R.string.title_share_via));
					try {
						if (chooserIntent.resolveActivity(pm) != null) {
							startActivity(chooserIntent);
						}
					} catch (SecurityException ignored) {
					}
				}
			}
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Adds the page on top of the current one instead of replacing it, so popping restores the
	 * page below. findFragmentById returns the most recently added page, and the back stack change
	 * triggers updateShowLoader.
	 */
	public final void showFragment(@NonNull EpisodeFragment fragment) {
		FragmentManager fm = getChildFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.container_content, fragment, null);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Fragment fragment = getCurrentFragment();

		List<Episode> episodes = getArchivedEpisodes();
		boolean empty = episodes.isEmpty();
		boolean copyLinkVisible = true;
		menu.setGroupVisible(R.id.archived_episodes, !empty);

		boolean hasWebPage = getShareUri() != null;
		menu.findItem(R.id.open_web_page).setEnabled(hasWebPage);
		MenuItem copyLinkItem = menu.findItem(R.id.copy_link);

		// With a show id, copy_link is always visible.
		if (getShowId() == null) {
			// Without a show, a link needs at least one episode that maps to a value.
			LazyIterator episodeIterator = new LazyIterator<>(episodes);
			Iterator mapped = new ObjMap<>(episodeIterator, ChannelAudioFunction.INSTANCE);
			boolean anyNonNull = false;
			while (mapped.hasNext()) {
				if (mapped.next() != null) {
					anyNonNull = true;
					break;
				}
			}
			copyLinkVisible = anyNonNull;
		}
		copyLinkItem.setVisible(copyLinkVisible);

		if (fragment != null) {
			fragment.onPrepareOptionsMenu(menu);
		}
	}

	/**
	 * Removes segments that PlayableSegmentPredicate matches, turns each remaining one into a row
	 * with RequestBuilder, and drops null rows. For example, three segments of which one is
	 * filtered out and one maps to null produce a single insert. With no rows left, no task
	 * starts.
	 */
	public final void saveEpisodeSegments(@NonNull Episode episode, @NonNull Segment... segments) {
		Instant datePerformed = Instant.now();
		String djNames = AppHelpers.toStringOrNull(getDjNamesText(requireContext()));
		// Uses the artwork URI found by the EPISODE page loader, if any.
		Uri episodeUri = episodeUris.getOrDefault(FragmentType.EPISODE, null);
		Stream filtered = Stream.of(segments).filterNot(PlayableSegmentPredicate.INSTANCE);
		RequestBuilder mapper = new RequestBuilder(this, episode, datePerformed, djNames, episodeUri);
		ObjMap mappedValues = new ObjMap<>(filtered.iterator(), mapper);
		Predicate nonNull = Predicate.Util.notNull();
		Iterator iterator = new ObjFilter<>(mappedValues, nonNull);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		ContentValues[] values = list.toArray(new ContentValues[0]);
		if (values.length == 0) {
			return;
		}

		ProviderBatchOps.InsertSegmentsTask task =
				new ProviderBatchOps.InsertSegmentsTask(requireContext(), null, cancellationSignal);
		task.setCallback(handler, PendingAction.ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS.ordinal());
		task.execute(values);
	}

	/**
	 * @return the view of a shown dialog, else the anchor for this fragment's own view
	 */
	public final View getAnchorView() {
		// Only the DIALOG tag is looked up. A shown dialog's view takes precedence over this
		// fragment's own anchor, and the result is null when neither exists.
		Stream tags = Stream.of(new String[] {DIALOG});
		FragmentLookup lookup = new FragmentLookup(this);
		ObjMap dialogs = new ObjMap<>(tags.iterator(), lookup);
		Predicate nonNull = Predicate.Util.notNull();
		Stream shownDialogs = Stream.of(new ObjFilter<>(dialogs, nonNull));
		Stream dialogViews = shownDialogs.map(FragmentGetter.INSTANCE);
		Stream ownViews = Stream.of(new View[] {getView()}).withoutNulls();
		return (View) Stream.concat(dialogViews,
				ownViews.map(ViewFunction.INSTANCE))
				.withoutNulls()
				.findFirst()
				.orElse(null);
	}

	@Override
	public boolean onActionExpand(@NonNull EpisodeFragment fragment, @NonNull MenuItem item) {
		onMenuItemActionExpand(item);
		return true;
	}

	/**
	 * Returns false only without a listener. With one it returns true even if applySegments
	 * reports failure.
	 */
	public final boolean applyEpisodeSegments(
			long playlistId, int playUntilSegment, @NonNull Episode[] episodes, @Nullable Segment segment) {
		int length = episodes.length;
		if (listener == null) {
			return false;
		}

		// Each episode is mapped together with its index and the optional segment into an
		// unmodifiable request list.
		List requests = (List) Stream.of(episodes)
				.mapIndexed(new EpisodeMapper2(this, segment))
				.collect(Collectors.toUnmodifiableList());

		if (listener.applySegments(this, playlistId, playUntilSegment, requests)) {
			// Clear the selection of a shown episode list.
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof EpisodeListFragment) {
				EpisodeListFragment listFragment = (EpisodeListFragment) fragment;
				listFragment.adapter.clearSelection();
				EpisodeListModel adapter = listFragment.adapter;
				int count = adapter.getItemCount();
				Payload payload = Payload.SELECTION;
				adapter.notifyItemRangeChanged(0, count, payload);
			}
		}

		return true;
	}

	@Override
	public boolean onEpisodeItemLongClick(@NonNull EpisodeFragment fragment, @NonNull Segment segment) {
		showSegmentInfo(fragment, segment);
		return false;
	}

	/**
	 * Animates the FAB tint and the scrim behind it.
	 *
	 * @param expand  whether the scrim is shown
	 * @param endAction  run when the tint animation ends
	 * @return <code>null</code> while the views are missing
	 */
	@Nullable
	public final Animator createFabAnimator(boolean expand, Runnable endAction) {
		FloatingActionButton fab = this.fab;
		LinearLayout fabContainer = this.bottomButtons;
		// The animation needs both the FAB and its container. The container's behavior must be a
		// FloatingBehavior, whose overlapRatio gives the current scrim opacity.
		if (fab != null && fabContainer != null) {
			CoordinatorLayout coordinatorLayout = this.coordinator;
			FloatingBehavior behavior =
					(FloatingBehavior) ((CoordinatorLayout.LayoutParams) fabContainer.getLayoutParams()).getBehavior();
			float startOpacity = behavior.overlapRatio;
			float endOpacity = expand
					? ResourcesCompat.getFloat(requireContext().getResources(), R.dimen.show_dialog_expanded_fab_scrim_opacity) : 0.0F;

			ColorStateList backgroundTintList = fab.getBackgroundTintList();
			int backgroundColor;
			if (backgroundTintList == null) {
				backgroundColor = -16777216;
			} else {
				backgroundColor = backgroundTintList.getDefaultColor();
			}
			ColorStateList imageTintList = fab.getImageTintList();
			int imageColor;
			if (imageTintList == null) {
				imageColor = -1;
			} else {
				imageColor = imageTintList.getDefaultColor();
			}
			TypedArray array = fab.getContext().obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
			int accentColor;
			try {
				// Falls back to the current background color when the theme has no accent color.
				accentColor = array.getColor(0, backgroundColor);
			} finally {
				array.recycle();
			}

			ArgbEvaluatorCompat evaluator = ArgbEvaluatorCompat.getInstance();
			ValueAnimator backgroundAnimator = ValueAnimator.ofObject(evaluator, backgroundColor, accentColor);
			backgroundAnimator.addUpdateListener(new BackgroundTintUpdater(fab));
			ValueAnimator imageAnimator = ValueAnimator.ofObject(evaluator, imageColor, accentColor);
			imageAnimator.addUpdateListener(new FabTintListener(fab));
			AnimatorSet tintIn = new AnimatorSet();
			tintIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(Interpolators.FAST_OUT_LINEAR_IN);
			// The tint-in stage moves the background and icon to the accent color together, over
			// the short animation time.
			tintIn.playTogether(backgroundAnimator, imageAnimator);
			tintIn.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// endAction runs when tint-in ends, halfway through the tint sequence and
					// while the scrim may still be animating.
					endAction.run();
				}
			});

			// The clones keep their update listeners, so they drive the same FAB back from the
			// accent color to its starting colors.
			ValueAnimator backgroundReverse = backgroundAnimator.clone();
			backgroundReverse.setObjectValues(accentColor, backgroundColor);
			ValueAnimator imageReverse = imageAnimator.clone();
			imageReverse.setObjectValues(accentColor, imageColor);
			AnimatorSet tintOut = new AnimatorSet();
			// setDuration returns the same set, so both names refer to the tint-out animation,
			// which lasts as long as tint-in.
			AnimatorSet timedTintOut = tintOut.setDuration(tintIn.getDuration());
			Interpolator reverseInterpolator = Interpolators.LINEAR_OUT_SLOW_IN;
			timedTintOut.setInterpolator(reverseInterpolator);
			tintOut.playTogether(backgroundReverse, imageReverse);

			ValueAnimator scrimAnimator = ValueAnimator.ofFloat(startOpacity, endOpacity)
					.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
			scrimAnimator.setInterpolator(reverseInterpolator);
			scrimAnimator.addUpdateListener(new BehaviorAlphaUpdater(behavior, coordinatorLayout));

			AnimatorSet tint = new AnimatorSet();
			tint.playSequentially(tintIn, tintOut);
			AnimatorSet all = new AnimatorSet();
			// The scrim fade runs over the medium animation time in parallel with the two tint
			// stages played in sequence.
			all.playTogether(scrimAnimator, tint);
			return all;
		}
		return null;
	}

	public final boolean isEpisodeFragmentShown() {
		// Also true for a list page while any episodes are selected, since getArchivedEpisodes
		// then returns them.
		return getChildFragmentManager().findFragmentById(R.id.container_content) instanceof EpisodeFragment || !getArchivedEpisodes().isEmpty();
	}

	@Override
	public void onNewPlaylistRequested(@NonNull PlaylistDialogFragment dialog) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DialogFragment existingDialog = (DialogFragment) fm.findFragmentByTag(DIALOG);
		if (existingDialog != null) {
			ft.remove(existingDialog);
		}

		CreatePlaylistDialog.newInstance(getText(R.string.action_add), dialog.getExtras())
				.show(ft, DIALOG);
	}

	public final void collapseFab() {
		if (!expanded) {
			return;
		}
		// Does nothing when createFabAnimator returns null because the views are gone.
		Animator animator = createFabAnimator(false, new CollapseActions(this));
		if (animator != null) {
			animator.start();
		}
	}

	/**
	 * A touch on the scrim of the expanded FAB, outside its buttons, collapses it.
	 */
	public final void onFloatingTouchDown() {
		collapseFab();
	}

	@Override
	public void onEpisodeLongClick(@NonNull EpisodeListFragment fragment, @NonNull Episode episode,
			@NonNull Point p) {
		if (fragment.getEpisodes().isEmpty()) {
			EpisodeFragment episodeFragment = newArchivedEpisodeFragment(episode);
			episodeFragment.setRevealArguments(new PointF(p.x, p.y), 0.0F, true);
			showFragment(episodeFragment);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateAnimatedIcons();
	}

	@Nullable
	public final CharSequence getDjNamesText(@NonNull Context context) {
		String[] names = getDjNames();
		return names.length == 0 ? null : AppHelpers.formatListWithConjunctionVarargs(context, (Object[]) names);
	}

	@Override
	public void onStop() {
		super.onStop();
		updateAnimatedIcons();
	}

	@Nullable
	public final Integer getChannelId() {
		Bundle args = getArguments();
		// containsKey is needed because getInt would return 0 for a missing key.
		return args.containsKey("CHANNEL_ID") ? Integer.valueOf(args.getInt("CHANNEL_ID")) : null;
	}

	@Override
	public void invalidateOptionsMenu() {
		Toolbar toolbar = this.toolbar;
		if (toolbar == null) {
			return;
		}

		MenuInflater menuInflater = requireActivity().getMenuInflater();
		Menu menu = toolbar.getMenu();
		menu.clear();

		onCreateOptionsMenu(menu, menuInflater);
		onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FrameLayout header = headerContainer;
		LinearLayout buttons = bottomButtons;
		expandedTitleView = (TextView) ViewCompat.requireViewById(header, R.id.expanded_title);
		expandedSubtitleView = (TextView) ViewCompat.requireViewById(header, R.id.expanded_subtitle);
		descriptionView = (TextView) ViewCompat.requireViewById(header, R.id.description);
		dateView = (TextView) ViewCompat.requireViewById(header, R.id.date);
		avatarView = (TextView) ViewCompat.requireViewById(header, R.id.avatar);
		playNowButton = (SecondaryButtonConstraintLayout) ViewCompat.requireViewById(buttons, R.id.play_now);
		playNextButton = (SecondaryButtonConstraintLayout) ViewCompat.requireViewById(buttons, R.id.play_next);
		for (TextView textView : new TextView[] {dateView}) {
			ViewUtils2.tintCompoundDrawables(textView, textView.getTextColors());
		}

		FloatingActionButton fab = this.fab;
		fab.setOnClickListener(new FabClickListener(this));
		fab.setImageResource(R.drawable.avd_play_close_black_24dp);
		fab.setContentDescription(getString(R.string.description_play));
		// Colors come from the content card's theme: foreground for the FAB background and inverse
		// foreground for its icon.
		fab.setRippleColor(0);
		TypedArray array = contentCard.getContext()
				.obtainStyledAttributes(new int[] {android.R.attr.colorForeground, android.R.attr.colorForegroundInverse});
		try {
			fab.setBackgroundTintList(array.getColorStateList(0));
			fab.setImageTintList(array.getColorStateList(1));
		} finally {
			array.recycle();
		}

		// Both secondary buttons start hidden.
		playNowButton.setVisibility(View.GONE);
		FloatingActionButton playNowFab = playNowButton.getFloatingActionButton();
		playNowFab.setImageResource(R.drawable.ic_volume_up_black_24dp);
		TextView playNowLabel = playNowButton.getLabelTextView();
		// A live channel dialog, one that is episode-only with CHANNEL_ID and no EPISODE argument,
		// labels the button as listen. Other dialogs use play now.
		playNowLabel.setText(isEpisodeOnly() && getArguments().getParcelable("EPISODE") == null && getChannelId() != null
				? R.string.action_listen : R.string.action_play_now);
		Stream playNowViews = Stream.of(new View[] {playNowFab, playNowLabel});
		while (playNowViews.iterator().hasNext()) {
			View clickable = (View) playNowViews.iterator().next();
			// The FAB and its label share one click listener, so a tap on either one acts the same
			// way.
			clickable.setOnClickListener(new PlayerClickListener(this));
		}

		playNextButton.setVisibility(View.GONE);
		FloatingActionButton playNextFab = playNextButton.getFloatingActionButton();
		playNextFab.setImageResource(R.drawable.ic_playlist_entry_add_black_24dp);
		TextView playNextLabel = playNextButton.getLabelTextView();
		playNextLabel.setText(R.string.action_play_next);
		Stream playNextViews = Stream.of(new View[] {playNextFab, playNextLabel});
		while (playNextViews.iterator().hasNext()) {
			View clickable = (View) playNextViews.iterator().next();
			clickable.setOnClickListener(new QueueClickListener(this));
		}

		toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));
	}

	@Nullable
	public final Fragment getCurrentFragment() {
		return getChildFragmentManager().findFragmentById(R.id.container_content);
	}

	@NonNull
	public final String[] getDjNames() {
		String[] names = getArguments().getStringArray("DJ_NAMES");
		// Never returns null, so callers can check length directly.
		return names == null ? EmptyArrays.EMPTY_STRINGS : names;
	}

	/**
	 * @return the archived episodes of the current fragment
	 */
	@NonNull
	public final List<Episode> getArchivedEpisodes() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container_content);
		if (fragment instanceof EpisodeListFragment) {
			return ((EpisodeListFragment) fragment).getEpisodes();
		}
		if (fragment instanceof EpisodeFragment) {
			Bundle args = (Bundle) ((EpisodeFragment) fragment).getExtras();
			Episode episode = (Episode) args.getParcelable(ARCHIVED_EPISODE);
			return episode == null ? Collections.emptyList() : Collections.singletonList(episode);
		}

		if (fragment == null) {
			return Collections.emptyList();
		}

		throw new IllegalStateException();
	}

	@Nullable
	public String getShowId() {
		return getArguments().getString("SHOW_ID");
	}

	@Override
	public boolean onAddBookmark(@NonNull EpisodeFragment fragment) {
		if (listener == null) {
			return false;
		}

		Bundle extras = (Bundle) fragment.getExtras();
		Episode episode;
		if (extras == null) {
			episode = null;
		} else {
			episode = (Episode) extras.getParcelable(ARCHIVED_EPISODE);
		}
		if (episode == null) {
			return false;
		}

		Uri uri = getCurrentFragment() == fragment
				? episodeUris.getOrDefault(FragmentType.EPISODE, null)
				: null;
		listener.addEpisodeBookmark(this, episode, Instant.now(), getShowId(), uri);
		return true;
	}

	@Nullable
	public final String getShowTitle() {
		return getArguments().getString("SHOW_TITLE");
	}

	@Override
	public void onSubscribe(@NonNull EpisodeListFragment fragment, boolean subscribed) {
		if (listener != null) {
			listener.setShowSubscribed(this, getShowId(), subscribed);
		}
	}

	@Nullable
	public final Range<Instant> getSlotTimeRange() {
		Parcelable[] values = getArguments().getParcelableArray("SLOT_TIME_RANGE");
		if (values == null) {
			return null;
		}
		int length = values.length;
		Stream bundles = Stream.of(values).select(Bundle.class);
		Function readInstant = (Function<Bundle, Instant>) ThreeTenParcelables::readInstant;
		Iterator iterator = new ObjMap<>(bundles.iterator(), readInstant);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		Instant[] times = list.toArray(new Instant[0]);
		return Range.create(times[0], times[1]);
	}

	@Nullable
	public final Uri getShareUri() {
		if (isEpisodeOnly()) {
			Integer id = AppHelpers.getBundleIntegerOr(getArguments(), "EPISODE_ID", null);
			if (id != null) {
				return Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(id).build().toString());
			}
		}
		List<Episode> episodes = getArchivedEpisodes();
		if (!episodes.isEmpty()) {
			return episodes.size() < 2 ? episodes.get(0).infoUri : null;
		}
		String showId = getShowId();
		if (showId != null) {
			return Uri.parse(ArchiveEpisodeLoader.playlistBuilder(showId).build().toString());
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		HtmlPreviewLoader.PreviewResult result = (HtmlPreviewLoader.PreviewResult) data;
		HtmlPreviewLoader previewLoader = (HtmlPreviewLoader) loader;
		FragmentType fragmentType = FragmentType.values()[loader.getId()];

		Fragment fragment = getCurrentFragment();
		if (!fragmentType.fragmentClass.isInstance(fragment)) {
			return;
		}

		ArchivedEpisodeTask task = null;
		Uri uri;
		if (result == null) {
			uri = null;
		} else {
			// Picks the first non-null URI among the matched elements, upgraded to https by
			// ViewUtils2.upgradeUriToHttps. With no match, the URI is null.
			Optional first = HtmlPreviewLoader.mapToUris(Stream.ofNullable(result.elements), result.attributes)
					.withoutNulls()
					.findFirst();
			uri = (Uri) (!first.isPresent() ? Optional.empty() : Optional.ofNullable(ViewUtils2.upgradeUriToHttps((Uri) first.orElse(null)))).orElse(null);
		}

		if (uri == null) {
			episodeUris.remove(fragmentType);
		} else {
			episodeUris.put(fragmentType, uri);
		}

		// The follow-up task needs both a listener and a URI.
		if (listener != null && uri != null) {
			task = new ArchivedEpisodeTask(this, previewLoader, uri);
		}

		AppBarDialogFragment.BannerTarget target = bannerTarget;
		// The banner request is made when a URI exists, or always for the list page, in which case
		// a null URI is passed. When the request is made, the task runs from the Glide listener
		// instead of immediately.
		if (target != null && (uri != null || fragmentType == FragmentType.EPISODES)) {
			ImageRequestBuilder<Drawable> requestBuilder = AppHelpers.getGlideRequestManagerForFragment(this)
					.loadUri(uri)
					.priority(Priority.LOW)
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.useDefaults();
			requestBuilder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
			if (task != null) {
				requestBuilder.addListener(new GlideRequestListener(this, task));
			}
			requestBuilder.into(target);
		} else if (task != null) {
			task.run();
		}
	}

	public final boolean isEpisodeOnly() {
		return getArguments().getBoolean("EPISODE_ONLY", false);
	}

	@Override
	public void onPagerUpdated(@NonNull EpisodeFragment fragment) {
		invalidateOptionsMenu();
		collapseFab();
	}

	@Override
	public boolean isDismissable() {
		AppBarLayout2 appBar = this.appBar;
		return appBar != null && appBar.getVerticalOffset() != 0;
	}

	/**
	 * Restarts the page loader that matches the fragment and refreshes the header, FAB and menu.
	 *
	 * @param fragment  current content fragment
	 */
	public final void updateShowLoader(@Nullable Fragment fragment) {
		updateTextViews();

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
		builder.addPathSegment("playlists");
		boolean isEpisodeFragment = fragment instanceof EpisodeFragment;
		Bundle args = null;
		Episode episode;
		HttpUrl playlistUrl;
		HttpUrl configUrl;
		if (isEpisodeFragment) {
			Bundle episodeArguments = (Bundle) ((EpisodeFragment) fragment).getExtras();
			episode = (Episode) episodeArguments.getParcelable(ARCHIVED_EPISODE);
			if (episode != null) {
				builder.addPathSegment("shows");
				builder.addPathSegment(String.valueOf(episode.episodeId));
				playlistUrl = builder.build();
			} else if (episodeArguments.containsKey("EPISODE_ID")) {
				builder.addPathSegment("shows");
				builder.addPathSegment(String.valueOf(episodeArguments.getInt("EPISODE_ID")));
				builder.addPathSegment("playlist_only");
				playlistUrl = builder.build();
			} else {
				playlistUrl = null;
			}

			if (playlistUrl != null) {
				configUrl = SelectorsConfig.episodeConfigUrlBuilder().build();
			} else {
				configUrl = null;
			}
		} else {
			playlistUrl = null;
			episode = null;
			configUrl = null;
		}

		// The show fallback runs only when no episode URL was built. In that case the builder
		// still holds just the playlists segment.
		if (playlistUrl == null) {
			String showId = getShowId();
			if (!TextUtils.isEmpty(showId)) {
				builder.addPathSegment(showId.toUpperCase());
				playlistUrl = builder.build();
				configUrl = SelectorsConfig.showConfigUrlBuilder().build();
			}
		}

		if (playlistUrl != null) {
			args = new Bundle(3);
			args.putString("URL", playlistUrl.toString());
			if (configUrl != null) {
				args.putString("SELECTORS_CONFIG_URL", configUrl.toString());
			}
			if (episode != null) {
				args.putParcelable("EPISODE", episode);
			}
		}

		// Exactly one FragmentType must match the page. Two matches throw IllegalStateException,
		// and a null page or unknown class makes orElseThrow throw NoSuchElementException.
		Stream types = Stream.of(FragmentType.values());
		FragmentTypePredicate predicate = new FragmentTypePredicate(fragment);
		Iterator iterator = new ObjFilter<>(types.iterator(), predicate);
		Optional match;
		if (iterator.hasNext()) {
			Object first = iterator.next();
			if (iterator.hasNext()) {
				throw new IllegalStateException("Stream contains more than one element");
			}
			match = Optional.of(first);
		} else {
			match = Optional.empty();
		}
		FragmentType currentType = (FragmentType) match.orElseThrow();

		// The current type is called with destroyLoader(ordinal) without args. It goes through restartLoader, after
		// forgetting its URI, for a non-zero ordinal, and through initLoader for ordinal 0. Other types get
		// destroyLoader(ordinal), except ordinal 0, which is never passed to destroyLoader() here.
		for (FragmentType type : FragmentType.values()) {
			int ordinal = type.ordinal();
			if (type == currentType) {
				if (args == null) {
					loaderManager.destroyLoader(ordinal);
				} else if (currentType.ordinal() != 0) {
					episodeUris.remove(currentType);
					loaderManager.restartLoader(ordinal, args, this);
				} else {
					loaderManager.initLoader(ordinal, args, this);
				}
			} else if (type.ordinal() != 0) {
				loaderManager.destroyLoader(ordinal);
			}
		}

		// Refreshes the FAB and menu after the loaders change, because the page may have changed.
		updateFab();
		invalidateOptionsMenu();
	}

	@Override
	public void onRemoveShowFromBookmarks(@NonNull EpisodeListFragment fragment) {
		if (listener != null) {
			listener.removeShow(this, getShowId());
		}
	}

	/**
	 * Returns the id of the commit that shows the dialog. The dialog's extras carry SEGMENT, plus
	 * ARCHIVED_EPISODE when the page has one; canBookmark and onAddBookmark(SegmentInfoDialog)
	 * read both.
	 */
	public final int showSegmentInfo(@NonNull EpisodeFragment fragment, @NonNull Segment segment) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment existingDialog = fm.findFragmentByTag(DIALOG);
		if (existingDialog != null) {
			ft.remove(existingDialog);
		}

		Bundle episodeArguments = (Bundle) fragment.getExtras();
		Episode episode = (Episode) episodeArguments.getParcelable(ARCHIVED_EPISODE);
		Integer episodeId = null;
		int archiveId;
		Uri infoUri;
		String showTitle;
		CharSequence djNames;
		if (episode != null) {
			archiveId = episode.archiveId;
			episodeId = episode.episodeId;
			infoUri = episode.infoUri;
			showTitle = TextUtils.isEmpty(episode.programTitle) ? getShowTitle() : episode.programTitle;
			djNames = TextUtils.isEmpty(episode.djName) ? getDjNamesText(requireContext()) : episode.djName;
		} else {
			// A live page passes its CHANNEL_ID as the archive id with a null episode id and no
			// info URI. A page with neither episode nor channel throws.
			if (!episodeArguments.containsKey("CHANNEL_ID")) {
				throw new IllegalStateException();
			}
			archiveId = episodeArguments.getInt("CHANNEL_ID");
			showTitle = getShowTitle();
			djNames = getDjNamesText(requireContext());
			infoUri = null;
		}

		Bundle extras = new Bundle(2);
		extras.putParcelable("SEGMENT", segment);
		if (episode != null) {
			extras.putParcelable(ARCHIVED_EPISODE, episode);
		}

		SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder();
		builder.setTitle(segment.title);
		builder.setAlbum(segment.album);
		builder.setArtist(segment.artist);
		builder.setSetBreak(segment.setBreak);
		builder.setStartOffset(segment.startOffset);
		builder.setArchiveId(archiveId);
		builder.setEpisodeId(episodeId);
		builder.setShouldLoadLiveSegment(true);
		builder.setEpisodeInfoUri(infoUri);
		builder.setShowTitle(showTitle);
		builder.setShowSubtitle(djNames);
		builder.arguments.putParcelable("EXTRAS", extras);
		SegmentInfoDialog dialog = builder.build();
		// reportShortcutUsed runs only after the transaction has committed.
		ft.runOnCommit(() -> dialog.reportShortcutUsed());
		return dialog.show(ft, DIALOG);
	}

	@Override
	public void onEpisodesLoaded(@NonNull EpisodeListFragment fragment, @Nullable List<Episode> episodes) {
		if (episodes == null || episodes.isEmpty()) {
			return;
		}

		final Episode episode = episodes.get(0);

		// Fill in show details that are still missing from the first episode.
		Bundle args = getArguments();
		boolean updateText = false;

		if (TextUtils.isEmpty(getShowTitle()) && !TextUtils.isEmpty(episode.programTitle)) {
			args.putString("SHOW_TITLE", episode.programTitle);
			updateText = true;
		}
		if (getDjNames().length == 0 && !TextUtils.isEmpty(episode.djName)) {
			args.putStringArray("DJ_NAMES", new String[] {episode.djName});
			updateText = true;
		}
		if (updateText) {
			// setArguments is skipped once the state is saved. The bundle from getArguments is the
			// one being changed, so the new values are still read by later calls.
			if (isAdded() ? !isStateSaved() : true) {
				setArguments(args);
			}
			if (getView() != null) {
				updateTextViews();
			}
		}

		Context context = requireContext();
		String showId = fragment.getShowId();
		Stream all = Stream.ofNullable(episodes);
		// The mapped values are sorted ascending, so findLast takes the greatest, which is read as
		// the newest publish date.
		Object latest = all.map(ChannelNameFunction.INSTANCE).sorted().findLast().orElse(null);
		if (latest != null) {
			// Remember the newest publish date of the show.
			Instant pubDate = (Instant) latest;
			ContentValues cv = new ContentValues(2);
			cv.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
			// Stored as epoch seconds.
			cv.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), Long.valueOf(pubDate.getEpochSecond()));
			ProviderBatchOps.EpisodesNotifyTask task = new ProviderBatchOps.EpisodesNotifyTask(context, null, cancellationSignal);
			task.loadNotificationPref();
			task.execute(new ContentValues[] {cv});
		}
	}

	/**
	 * Animations run only when the receiver is registered, the fragment is user-visible and the
	 * screen is interactive; otherwise they stop. Each layer of a LayerDrawable is visited
	 * separately, and drawables that are not Animatable are skipped.
	 */
	public final void updateAnimatedIcons() {
		ImageViewTarget target = bannerTarget;
		Drawable drawable;
		if (target == null) {
			drawable = null;
		} else {
			drawable = target.getCurrentDrawable();
		}
		if (drawable == null) {
			return;
		}

		boolean start = receiverRegistered && getUserVisibleHint() && AppHelpers.isScreenInteractive(requireContext());

		Stream drawables;
		if (drawable instanceof LayerDrawable) {
			LayerDrawable layered = (LayerDrawable) drawable;
			IntStream indices = IntStream.range(0, layered.getNumberOfLayers());
			IntFunction getLayer = index -> layered.getDrawable(index);
			drawables = indices.mapToObj(getLayer);
		} else {
			drawables = Stream.of(new Drawable[] {drawable});
		}

		Stream animatables = drawables.withoutNulls().select(Animatable.class);
		while (animatables.iterator().hasNext()) {
			Animatable animatable = (Animatable) animatables.iterator().next();
			if (start) {
				animatable.start();
			} else {
				animatable.stop();
			}
		}
	}

	@SuppressLint("InlinedApi")
	public final void updateTextViews() {
		EnumSet<StatusToken> statuses = EnumSet.noneOf(StatusToken.class);
		Context context = requireContext();
		Fragment fragment = getCurrentFragment();
		ChannelListParser.Station channel = null;
		CharSequence title;
		CharSequence djNames;
		CharSequence description;
		String headerDate;
		String toolbarDate;
		if (fragment != null && !(fragment instanceof EpisodeListFragment)) {
			if (!(fragment instanceof EpisodeFragment)) {
				throw new IllegalStateException();
			}
			Bundle extras = (Bundle) ((EpisodeFragment) fragment).getExtras();
			boolean live = extras.containsKey("CHANNEL_ID");
			if (live) {
				title = getShowTitle();
				djNames = getDjNamesText(context);
				description = null;
			} else {
				Episode episode = (Episode) extras.getParcelable(ARCHIVED_EPISODE);
				String programTitle = TextUtils.isEmpty(episode.programTitle) ? getShowTitle() : episode.programTitle;
				djNames = TextUtils.isEmpty(episode.djName) ? getDjNamesText(context) : episode.djName;
				String html = episode.description;
				description = html == null ? null : HtmlCompat.fromHtml(html, 0);
				title = programTitle;
			}

			// 22: date with weekday and year; 524310: the same, abbreviated.
			if (extras.containsKey("SLOT_START_TIME")) {
				Instant slotStart = Instant.ofEpochMilli(extras.getLong("SLOT_START_TIME"));
				ZoneId zone = ZoneId.systemDefault();
				long millis = ZonedDateTime.ofInstant(slotStart, zone).toInstant().toEpochMilli();
				headerDate = DateUtils.formatDateTime(context, millis, 22);
				toolbarDate = DateUtils.formatDateTime(context, millis, 524310);
				if (extras.containsKey("SLOT_END_TIME")) {
					Instant now = Instant.now();
					Instant slotEnd = Instant.ofEpochMilli(extras.getLong("SLOT_END_TIME"));
					// Both ends are inclusive, so a time equal to the slot start or end still
					// counts as live.
					if (now.compareTo(slotStart) >= 0 && now.compareTo(slotEnd) <= 0) {
						statuses.add(StatusToken.LIVE_ACTIVE);
					}
				}
			} else if (live) {
				ZoneId zone = ZoneId.systemDefault();
				Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
				ZoneOffset offset = zone.getRules().getOffset(now);
				long millis = ZonedDateTime.of(LocalDateTime.ofEpochSecond(now.getEpochSecond(), now.getNano(), offset), ZoneId.systemDefault()).toInstant().toEpochMilli();
				headerDate = DateUtils.formatDateTime(context, millis, 22);
				toolbarDate = DateUtils.formatDateTime(context, millis, 524310);
				statuses.add(StatusToken.LIVE_ACTIVE);
			} else {
				headerDate = null;
				toolbarDate = null;
			}
		} else {
			title = getShowTitle();
			djNames = getDjNamesText(context);
			description = getArguments().getString("SHOW_DESCRIPTION");
			headerDate = null;
			toolbarDate = null;
		}

		// An empty title is replaced with the unknown-title string, both in the views and for the
		// header color.
		if (TextUtils.isEmpty(title)) {
			title = getText(R.string.title_unknown);
		}

		// Animates the header layout changes caused by the text updates below.
		TransitionManager.beginDelayedTransition(headerContainer, null);
		expandedTitleView.setText(title);
		ViewUtils2.setTextOrHide(expandedSubtitleView, djNames);
		ViewUtils2.setTextOrVisibility(descriptionView, description, null, 4);

		int tokenMargin = getResources().getDimensionPixelSize(R.dimen.margin_token_dp);
		TextView dateView = this.dateView;
		// The date line puts the date first, then the status tokens accepted by the header filter,
		// sorted. Empty parts are dropped, and the view hides when nothing remains.
		Stream headerDates = Stream.ofNullable(headerDate);
		Stream statusStream = Stream.of(statuses);
		TextViewFilter headerFilter = new TextViewFilter(context);
		Stream headerStatuses = statusStream.filter(headerFilter).sorted();
		ContextFunction headerTokenFactory = new ContextFunction(context, tokenMargin);
		Stream headerParts = Stream.concat(headerDates,
				headerStatuses.map(headerTokenFactory));
		Predicate isEmpty = (Predicate<CharSequence>) TextUtils::isEmpty;
		ViewUtils2.setTextOrHide(dateView,
				AppHelpers.joinWithSeparator(null, (Iterable) headerParts.filterNot(isEmpty).collect(Collectors.toList())));

		// The collapsed toolbar uses the short date format with its own token filter and factory.
		collapsedTitle.setText(title);
		TextView subtitleView = this.collapsedSubtitle;
		Stream toolbarDates = Stream.ofNullable(toolbarDate);
		LazyIterator statusIterator = new LazyIterator<>(statuses);
		TextViewPredicate toolbarFilter = new TextViewPredicate(context);
		Stream toolbarStatuses = Stream.of(new ObjFilter<>(statusIterator, toolbarFilter)).sorted();
		ContextBinder toolbarTokenFactory = new ContextBinder(context, tokenMargin);
		ViewUtils2.setTextOrHide(subtitleView,
				AppHelpers.joinWithSeparator(null,
						(Iterable) Stream.concat(toolbarDates,
								toolbarStatuses.map(toolbarTokenFactory))
								.filterNot(isEmpty)
								.collect(Collectors.toList())));

		if (headerColor == null) {
			setScrimColor(headerColor = ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY));
		}

		String showId = getShowId();
		Integer channelId = getChannelId();
		if (channelId != null) {
			channel = ChannelListParser.Station.fromId(channelId);
		}
		// A channel logo is used only without a show id: its resource when getLogoUri returns an
		// Integer, otherwise the radio icon.
		if (showId == null && channel != null) {
			Object icon = channel.getLogoUri();
			if (icon instanceof Integer) {
				avatarView.setBackgroundResource((Integer) icon);
			} else {
				avatarView.setBackgroundResource(R.drawable.ic_radio_black_24dp);
			}
		}
		// The avatar text is the show id, which is null in episode-only dialogs.
		avatarView.setText(showId);
	}

	@Override
	public boolean onEpisodeSelectionRequested(@NonNull EpisodeListFragment fragment, @Nullable Episode episode) {
		return episode != null;
	}

	@Override
	public void onSegmentChanged(@NonNull SegmentInfoDialog dialog) {}

	/**
	 * Ordinals are passed as callback codes to task setCallback calls, so reordering the constants
	 * changes which code each result carries.
	 */
	public enum PendingAction {
		ON_POST_EXECUTE_INSERT_PLAYLISTS,
		ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG,
		ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_LASTFM_LOVE
	}

	/**
	 * Ordinals are loader ids, and onCreateLoader, onLoaderReset and onLoadFinished index values() with them. Ordinal 0, EPISODES, is
	 * treated specially in updateShowLoader, so the order must not change.
	 */
	public enum FragmentType {
		EPISODES(EpisodeListFragment.class),
		EPISODE(EpisodeFragment.class);

		public final Class<? extends Fragment> fragmentClass;

		FragmentType(Class<? extends Fragment> fragmentClass) {
			this.fragmentClass = fragmentClass;
		}
	}
}

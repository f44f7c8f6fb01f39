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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.material.appbar.AppBarLayout2;
import com.dalrato.wfmu.widget.FloatingBehavior;
import com.dalrato.wfmu.widget.SecondaryButtonConstraintLayout;
import com.einzelcode.woofmoo.R;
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
import app.util.ArrayUtils;
import app.util.Strings.AppHelpers;
import app.util2.ColorUtils;
import app.util2.EmptyArrays;
import app.util2.ImageTransform;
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

/**
 * Hosts either a show's episode list or a single episode page in R.id.container_content, and
 * forwards user actions to an ActionListener. Child fragments and dialogs call back into this
 * class, so one instance handles list, page, playlist, segment-info and create-playlist callbacks.
 */
public final class ShowDialogFragment extends AppBarDialogFragment
		implements EpisodeListFragment.EpisodeListener, EpisodeFragment.EpisodeCallbacks,
		x0.s_2.f_2, PlaylistDialogFragment.PlaylistDialogListener,
		CreatePlaylistDialog.Listener, DismissableCheck, a1.a.a_2, SegmentInfoDialog.SegmentActionHost {
	public static final int UNSET = 0;

	/**
	 * All callbacks receive the host. The listener is resolved in I4 and cleared in S4, so every
	 * caller checks it for null first.
	 */
	public interface ActionListener {
		void saveShowValues(@NonNull ShowDialogFragment host, @NonNull ContentValues showValues);

		void addEpisodeBookmark(@NonNull ShowDialogFragment host, @NonNull Episode episode,
				@NonNull jf.c_2 datePublished, @Nullable String showId, @Nullable Uri pageUri);

		boolean applySegments(@NonNull ShowDialogFragment host, long playlistId, int playUntilSegment,
				@NonNull Iterable<PlayRequest> requests);

		void removeBookmark(@NonNull ShowDialogFragment host, int archiveId, int episodeId);

		void setShowSubscribed(@NonNull ShowDialogFragment host, String showId, boolean subscribed);

		void removeShow(@NonNull ShowDialogFragment host, String showId);

		void playEpisodes(@NonNull ShowDialogFragment host, @NonNull Iterable<PlayRequest> requests);

		void handleEpisodeUri(@NonNull ShowDialogFragment host, @Nullable Uri uri, Episode episode,
				String showId);

		void playChannel(@NonNull ShowDialogFragment host, int id, boolean shouldShows);

		void queueEpisodes(@NonNull ShowDialogFragment host,
				@NonNull Collection<Episode> episodes, @Nullable Segment segment);

		/**
		 * Value holder for one playback request. The uri and segment may be null, and play_now
		 * passes a null uri.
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
	 * Key inside an EpisodeFragment's EXTRAS bundle and inside dialog extras. Its presence marks
	 * an archived episode. Live channel pages carry CHANNEL_ID in their extras instead.
	 */
	private static final String ARCHIVED_EPISODE = "ARCHIVED_EPISODE";

	/**
	 * Single tag shared by every child dialog. Each new dialog removes any fragment under this tag
	 * in the same transaction, so at most one is shown.
	 */
	private final static String DIALOG = "DIALOG";

	public ActionListener listener;
	/**
	 * While true, collapseFab animates back and the back key collapses the FAB instead of leaving.
	 */
	public boolean expanded;
	/**
	 * Set once from the first title seen in updateTextViews. A later title change does not recolor
	 * the header.
	 */
	public Integer headerColor;
	public SecondaryButtonConstraintLayout playNowButton;
	public SecondaryButtonConstraintLayout playNextButton;
	public TextView expandedTitleView;
	public TextView expandedSubtitleView;
	public TextView descriptionView;
	public TextView dateView;
	public TextView avatarView;
	/**
	 * The Handler binds to the looper of the constructing thread, so instances must be created on
	 * a thread with a looper. Background task results come back here, tagged by PendingAction
	 * ordinal.
	 */
	public final Handler handler;
	/**
	 * Shared by every task and loader started here, and cancelled in Q4.
	 */
	public final CancellationSignal cancellationSignal;

	/**
	 * Artwork URIs found by the page loaders, per fragment type.
	 */
	public final t.h_2<FragmentType, Uri> episodeUris;

	public ShowDialogFragment() {
		PlayerMessageHandler callback = new PlayerMessageHandler(this);
		handler = new Handler(callback);
		cancellationSignal = new CancellationSignal();
		// Sized for one entry per FragmentType.
		episodeUris = new t.h_2<>(FragmentType.values().length);
	}

	@NonNull
	public static EpisodeFragment newArchivedEpisodeFragment(@NonNull Episode episode) {
		Bundle extras = new Bundle(2);
		extras.putParcelable(ARCHIVED_EPISODE, episode);
		// Stored as a long and read back with jf.c_2.x in updateTextViews. The writer and reader
		// must stay paired.
		extras.putLong("SLOT_START_TIME", episode.slotDate.G());

		Bundle args = new Bundle(6);
		args.putInt("ARCHIVE_ID", episode.archiveId);
		args.putInt("EPISODE_ID", episode.episodeId);
		args.putParcelable("EXTRAS", extras);
		args.putParcelable("SEGMENTS_URI", episode.segmentsUri);
		args.putBoolean("REQUIRE_SEGMENT_START_OFFSET", false);
		args.putSerializable("DATE_PUBLISHED", episode.pubDate);

		EpisodeFragment fragment = new EpisodeFragment();
		fragment.v5(args);
		return fragment;
	}

	@NonNull
	public static EpisodeFragment newChannelFragment(int channelId, @Nullable Integer episodeId,
			@Nullable Range<jf.c_2> slotTimeRange) {
		Bundle extras = new Bundle(4);
		extras.putInt("CHANNEL_ID", channelId);
		if (episodeId != null) {
			extras.putInt("EPISODE_ID", episodeId);
		}
		// Both ends are written together, so SLOT_END_TIME is only ever present alongside
		// SLOT_START_TIME.
		if (slotTimeRange != null) {
			extras.putLong("SLOT_START_TIME", slotTimeRange.getLower().G());
			extras.putLong("SLOT_END_TIME", slotTimeRange.getUpper().G());
		}

		Bundle args = new Bundle(3);
		args.putInt("CHANNEL_ID", channelId);
		args.putParcelable("EXTRAS", extras);
		args.putBoolean("REQUIRE_SEGMENT_START_OFFSET", false);

		EpisodeFragment fragment = new EpisodeFragment();
		fragment.v5(args);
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
		// An empty array is not stored, and getDjNames then returns the shared empty array.
		if (djNames != null && djNames.length > 0) {
			args.putStringArray("DJ_NAMES", djNames);
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.v5(args);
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
		// The episode's own title and DJ become the dialog's show title and DJ names.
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
			args.putStringArray("DJ_NAMES", new String[] {episode.djName});
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.v5(args);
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
		// Nulls are stored as they are. A show dialog must still carry a SHOW_ID, or L4 throws
		// IllegalStateException.
		Bundle args = ArrayUtils.bundleOf(6, "SHOW_TITLE", showTitle, "SHOW_SORT_TITLE", sortTitle);
		args.putStringArray("DJ_NAMES", djNames);
		args.putString("SHOW_DESCRIPTION", showDescription);
		args.putString("SHOW_ID", showId);
		if (extras != null) {
			args.putParcelable("EXTRAS", extras);
		}

		ShowDialogFragment dialog = new ShowDialogFragment();
		dialog.v5(args);
		return dialog;
	}

	@Override
	public boolean onBookmark(@NonNull SegmentInfoDialog dialog) {
		// canBookmark guarantees ARCHIVED_EPISODE and SEGMENT are present before the cast below.
		if (!canBookmark(dialog)) {
			return false;
		}

		Bundle args = (Bundle) dialog.getExtras();
		saveEpisodeSegments((Episode) args.getParcelable(ARCHIVED_EPISODE), (Segment) args.getParcelable("SEGMENT"));
		return true;
	}

	/**
	 * The FAB is wanted for an episode page or when the list reports archived episodes. Otherwise
	 * the expanded state is also left through collapseFab.
	 */
	public final void updateFab() {
		FloatingActionButton fab = this.fab;
		if (isEpisodeFragmentShown() || !getArchivedEpisodes().isEmpty()) {
			fab.p();
		} else {
			fab.j(null, true);
			collapseFab();
		}
	}

	@Override
	public void onRemoveBookmark(@NonNull EpisodeFragment fragment) {
		if (listener != null) {
			// Extras may be null, and live pages have no archived episode. In both cases nothing
			// is removed.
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
				q5(), cancellationSignal, null);
		// The result is delivered to handler as ON_POST_EXECUTE_INSERT_PLAYLISTS. The dialog's
		// extras are put on the task along with it.
		task.setResultHandler(handler, PendingAction.ON_POST_EXECUTE_INSERT_PLAYLISTS.ordinal());
		task.extras = dialog.getExtras();
		task.execute(new ContentValues[] {
				ProviderBatchOps.ShowInsertTask.buildShowValues(newPlaylistName.toString(), jf.c_2.w(), selectPlaylist)});
	}

	@Override
	public void E3(b1.c_2 loader) {
		// Loader ids are FragmentType ordinals. A reset forgets that type's page URI.
		FragmentType type = FragmentType.values()[loader.a_4];
		episodeUris.remove(type);
	}

	@Override
	public void onPlaylistChosen(@NonNull PlaylistDialogFragment dialog, long playlistId, int playUntilSegment) {
		// These extras are the EPISODES and SEGMENT bundle built for the add_to_playlist action.
		Bundle extras = (Bundle) dialog.getExtras();
		Episode[] episodes = (Episode[]) v1.u_2.o0(extras.getParcelableArray("EPISODES"))
				.q0(Episode.class)
				.x0(PlaylistArrayFactory.INSTANCE);
		Segment segment = (Segment) extras.getParcelable("SEGMENT");
		applyEpisodeSegments(playlistId, playUntilSegment, episodes, segment);
	}

	@Override
	public void I4(Context context) {
		super.I4(context);
		// Takes an ActionListener from v or c4(), in that order, or null when neither implements
		// it.
		listener = (ActionListener) v1.u_2.l0(new Object[] {v, c4()})
				.q0(ActionListener.class)
				.B()
				.d(null);
	}

	@Override
	public void onShowLongPress(@NonNull EpisodeListFragment fragment, @NonNull Point p) {
		// Opens the live channel page with a reveal from the press point, only while
		// fragment.getEpisodes() is empty.
		if (fragment.getEpisodes().isEmpty()) {
			EpisodeFragment episodeFragment = newChannelFragment(getChannelId(), null,
					getSlotTimeRange());
			episodeFragment.setRevealArguments(new PointF(p.x, p.y), 0.0F, true);
			showFragment(episodeFragment);
		}
	}

	@Override
	public void L4(@Nullable Bundle savedInstanceState) {
		super.L4(savedInstanceState);

		w5(false);

		// Adds this fragment to the e4().j list, creating the list on first use. Q4 removes it,
		// and the two must stay paired.
		x0.s_2 fm = e4();
		if (fm.j == null) {
			fm.j = new ArrayList<>();
		}
		fm.j.add(this);

		Fragment fragment = getCurrentFragment();

		x0.a ft = new x0.a(fm);
		// The content fragment is only chosen and added on first creation. A restored fragment
		// skips to the loader restart below.
		if (fragment == null) {
			String showId = getShowId();

			if (isEpisodeOnly()) {
				Episode episode = (Episode) g.getParcelable("EPISODE");
				if (episode != null) {
					fragment = newArchivedEpisodeFragment(episode);
				} else {
					// An episode-only dialog without EPISODE needs CHANNEL_ID. A null channel id
					// fails when unboxed into newChannelFragment.
					fragment = newChannelFragment(getChannelId(),
							AppHelpers.getBundleIntegerOr(g, "EPISODE_ID", null), getSlotTimeRange());
				}
			} else {
				// A show dialog cannot build its episode list without a show id.
				if (showId == null) {
					throw new IllegalStateException();
				}
				Range<jf.c_2> slotTimeRange = getSlotTimeRange();
				Bundle listArgs = new Bundle(2);
				listArgs.putString("SHOW_ID", showId);
				if (slotTimeRange != null) {
					// Passed as two longs, lower bound first.
					listArgs.putLongArray("SLOT_TIME_RANGE",
							new long[] {slotTimeRange.getLower().G(), slotTimeRange.getUpper().G()});
				}
				fragment = new EpisodeListFragment();
				fragment.v5(listArgs);
			}

			// The show's new episodes have now been seen.
			Context context = q5();
			ContentValues cv = new ContentValues(2);
			cv.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
			cv.put(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName(), Boolean.FALSE);
			ProviderBatchOps.NotifyTask task = new ProviderBatchOps.NotifyTask(context, null, cancellationSignal);
			task.notifyNewEpisodes = false;
			task.execute(new ContentValues[] {cv});

			ft.g(R.id.container_content, fragment, null, 1);
		}

		// Start loading once the transaction has been committed.
		final Fragment fragmentFinal = fragment;
		// The committed fragment may be the restored one, so the loader always follows what is
		// actually in the container.
		ft.j(() -> updateShowLoader(fragmentFinal));
		ft.c();
	}

	@Override
	public void onNeutralClick(@NonNull PlaylistDialogFragment dialog) {
		// Any neutral click that reaches this host throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canBookmark(@NonNull SegmentInfoDialog dialog) {
		Bundle args = (Bundle) dialog.getExtras();
		Segment segment = (Segment) args.getParcelable("SEGMENT");
		return args.getParcelable(ARCHIVED_EPISODE) != null && !segment.setBreak;
	}

	@Override
	public b1.c_2<HtmlPreviewLoader.PreviewResult> N2(int id, Bundle args) {
		if (args == null) {
			throw new IllegalArgumentException();
		}

		qe.w_2 url = qe.w_2.n(args.getString("URL"));
		Bundle extras = new Bundle(1);
		Episode episode = (Episode) args.getParcelable("EPISODE");
		if (episode != null) {
			extras.putParcelable(ARCHIVED_EPISODE, episode);
		}

		// Zero means no stale-response fallback. Only the EPISODES and EPISODE pages configure
		// one.
		int maxStaleRes = 0;
		HtmlPreviewLoader loader = new HtmlPreviewLoader(q5(), false, url);
		loader.firstOnly = true;
		String selectorsConfigUrl = args.getString("SELECTORS_CONFIG_URL");
		if (selectorsConfigUrl != null) {
			qe.w_2 selectorsUrl = qe.w_2.j(selectorsConfigUrl);
			HtmlPreviewLoader.ElementReader reader = HtmlPreviewLoader.readerFor("art");
			loader.selectorsUrl = selectorsUrl;
			loader.selectorsReader = reader;
		}
		loader.extras = extras;

		FragmentType fragmentType = FragmentType.values()[id];
		if (fragmentType == FragmentType.EPISODES) {
			maxStaleRes = R.integer.max_stale_response_parse_episodes_page;
		} else if (fragmentType == FragmentType.EPISODE) {
			maxStaleRes = R.integer.max_stale_response_parse_episode_page;
		}

		if (maxStaleRes != 0) {
			jf.b_2 maxStale = jf.b_2.q(p4().getInteger(maxStaleRes));
			if (!maxStale.j()) {
				qe.h_2.a policyBuilder = new qe.h_2.a();
				// The window is passed as int milliseconds, so it must be at most 2147483647 ms
				// (about 24.8 days) or the cast wraps.
				policyBuilder.a((int) maxStale.C(), TimeUnit.MILLISECONDS);
				loader.fallbackHeaders = new qe.h_2(policyBuilder);
			}
		}

		return loader;
	}

	@Override
	public void O4(Menu menu, MenuInflater inflater) {
		z.a.N(menu, true);

		// The current page adds its items first, then the dialog's own menu is inflated.
		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.O4(menu, inflater);
		}
		inflater.inflate(R.menu.dialog_show, menu);

		AppHelpers.tintMenuForActionBar(q5(), menu, R.id.add_to_playlist);
	}

	@Override
	public void onScreenStateChanged(boolean on) {
		updateAnimatedIcons();
	}

	@Override
	public void Q4() {
		super.Q4();
		// Stops every task and loader that was given cancellationSignal.
		cancellationSignal.cancel();
		ArrayList<x0.s_2.f_2> stateListeners = e4().j;
		if (stateListeners != null) {
			stateListeners.remove(this);
		}
	}

	@Override
	public void onInteractiveChanged(boolean interactive) {
		updateAnimatedIcons();
	}

	@Override
	public void R4() {
		// Listeners such as FabClickListener hold this fragment, so they are detached along with
		// the view references. The finally block makes super.R4 run even if a view is already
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
			super.R4();
		}
	}

	@Override
	public boolean onActionCollapse(@NonNull EpisodeFragment fragment, @NonNull MenuItem item) {
		// Drops the search item and rebuilds the menu without it.
		searchMenuItem = null;
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void S4() {
		super.S4();

		listener = null;
	}

	@Override
	public void onCreateEpisodeContextMenu(@NonNull EpisodeFragment fragment, @NonNull Segment segment,
			boolean bookmarked, @NonNull ContextMenu menu) {
		p5().getMenuInflater().inflate(R.menu.context_episode_segment, menu);

		// Bookmark actions, playback, playlist and copy-link all need an archived episode.
		// Playback and links also need a known start offset, because the stream link starts from
		// it.
		boolean hasArchivedEpisode = ((Bundle) fragment.getExtras()).containsKey(ARCHIVED_EPISODE);

		MenuItem item = menu.findItem(R.id.add_segment_to_bookmarks);
		item.setVisible(hasArchivedEpisode && !bookmarked);
		menu.findItem(R.id.remove_segment_from_bookmarks).setVisible(hasArchivedEpisode && bookmarked);

		v1.l_2 ids = v1.l_2.z(R.id.play_now, R.id.play_next, R.id.add_to_playlist, R.id.copy_link);
		w1.o_2 findItem = id -> menu.findItem(id);
		z1.f_2 items = new z1.f_2<>(ids.b, findItem);
		while (items.hasNext()) {
			((MenuItem) items.next()).setEnabled(hasArchivedEpisode && segment.startOffset != null);
		}

		SharedPreferences preferences = getPreferences();
		final Context context = q5();
		boolean lastFmActive;
		// Without preferences, the session check falls back to the context alone.
		if (preferences == null) {
			lastFmActive = LastFmUtil.isSessionActive(context);
		} else {
			lastFmActive = LastFmUtil.hasSession(context, preferences);
		}
		menu.setGroupVisible(R.id.group_episode_segment_lastfm, lastFmActive);
		if (lastFmActive) {
			MenuItem loveItem = menu.findItem(R.id.lastfm_love_segment);
			// Loving needs both a title and an artist, and never applies to breaks.
			boolean loveEnabled = !segment.setBreak;
			if (loveEnabled) {
				v1.u_2 names = v1.u_2.l0(new String[] {segment.title, segment.artist});
				w1.i_2 trim = (w1.i_2<String, String>) AppHelpers::trimOrNull;
				z1.a0_2 trimmed = new z1.a0_2<>(names.b, trim);
				// A null or whitespace-only title or artist disables love. The love action below
				// trims both without null checks and relies on this.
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
	public boolean onSaveShow(@NonNull EpisodeListFragment fragment, jf.c_2 date) {
		if (listener == null) {
			return false;
		}
		String showTitle = getShowTitle();
		if (TextUtils.isEmpty(showTitle)) {
			return false;
		}
		String showId = getShowId();
		String sortTitle = g.getString("SHOW_SORT_TITLE");
		Uri pageUri = episodeUris.getOrDefault(FragmentType.EPISODES, null);
		ContentValues values = ProviderBatchOps.ShowValues.create(q5(), showId, showTitle, sortTitle, getDjNames(),
				g.getString("SHOW_DESCRIPTION"), pageUri, date, false);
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
		// Buttons are created in this order, play_next before play_now.
		v1.l_2 ids = v1.l_2.z(R.id.play_next, R.id.play_now);
		ButtonViewFactory factory = new ButtonViewFactory(inflater, container);
		z1.f_2 views = new z1.f_2<>(ids.b, factory);
		w1.z_2 nonNull = new w1.z_2();
		Iterator iterator = new z1.u_2<>(views, nonNull);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		return list.toArray(new View[0]);
	}

	@Override
	public void onAdapterUpdated(@NonNull EpisodeListFragment fragment) {
		// A changed selection changes both the FAB and the archived_episodes menu group.
		updateFab();
		c5(toolbar.getMenu());
	}

	@Override
	public View createHeaderContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.header_expanded_dialog_show, container, false);
	}

	@Override
	public void Y1() {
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
				listFragment.adapter.v();
				EpisodeListModel adapter = listFragment.adapter;
				int count = adapter.f();
				je.f_2 payload = je.f_2.SELECTION;
				// Rebinds every row with the SELECTION payload rather than a full rebind.
				adapter.b.d(0, count, payload);
				return true;
			}
			// The key is consumed now and replayed to super with dispatched set to true once the
			// hide animation ends. The HideAnimatorListener is added before the replaying
			// listener.
			if (e4().I() > 0 && fragment instanceof EpisodeFragment) {
				// Pop the episode page once its hide animation has finished.
				EpisodeFragment episodeFragment = (EpisodeFragment) fragment;
				Animator.AnimatorListener[] listeners = {new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						ShowDialogFragment.super.handleBackKey(event, true);
					}
				}};
				View view = episodeFragment.G;
				if (view != null) {
					Animator animator = episodeFragment.createHideAnimator(view, -1);
					v1.u_2 allListeners = v1.u_2.m(
							v1.u_2.l0(new HideAnimatorListener[] {new HideAnimatorListener(episodeFragment)}),
							v1.u_2.l0(listeners)).z0();
					while (allListeners.b.hasNext()) {
						animator.addListener((Animator.AnimatorListener) allListeners.b.next());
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
		// EPISODES and SEGMENT are the keys onPlaylistChosen reads back from the dialog extras.
		case R.id.add_to_playlist: {
			Episode[] episodes = {(Episode) ((Bundle) fragment.getExtras()).getParcelable(ARCHIVED_EPISODE)};
			Bundle args = new Bundle(2);
			args.putParcelableArray("EPISODES", episodes);
			args.putParcelable("SEGMENT", segment);

			PlaylistDialogFragment.PlaylistMembershipLoader loader =
					new PlaylistDialogFragment.PlaylistMembershipLoader(q5(), cancellationSignal);
			// The result is delivered to handler as ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG.
			loader.setResultHandler(handler, PendingAction.ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG.ordinal());
			loader.playlists = episodes;
			loader.enabled = true;
			loader.extras = args;
			loader.execute(new Long[0]);
			return true;
		}
		case R.id.copy_link: {
			ClipboardManager clipboard = b0.a.d(q5().getApplicationContext(), ClipboardManager.class);
			// Without a clipboard service, the action is still reported as handled.
			if (clipboard == null) {
				return true;
			}

			Episode episode = (Episode) ((Bundle) fragment.getExtras()).getParcelable(ARCHIVED_EPISODE);
			// The menu enabled this item only for an archived episode with a non-null start
			// offset, so the M3U link starts at this segment.
			clipboard.setPrimaryClip(ClipData.newUri(null, null, Uri.parse(
					ArchiveEpisodeLoader.archiveStreamBuilder(episode.archiveId, episode.episodeId,
							ArchiveEpisodeLoader.Format.M3U, segment.startOffset).d().i)));
			return true;
		}
		case R.id.episode_segment_information:
			showSegmentInfo(fragment, segment);
			return true;
		case R.id.lastfm_love_segment: {
			// Trimming here is only reached when both values were non-empty after trimming in
			// onCreateEpisodeContextMenu.
			String title = segment.title.trim();
			String artist = segment.artist.trim();
			Bundle extras = ArrayUtils.bundleOf(2, "TITLE", title, "ARTIST", artist);
			try {
				LastFmUtil.love(q5(), cancellationSignal, handler, PendingAction.ON_POST_EXECUTE_LASTFM_LOVE.ordinal(),
						title, artist, extras);
			} catch (GeneralSecurityException | IOException e) {
				// Loving is best effort.
			}
			return true;
		}
		case R.id.play_next: {
			if (listener != null) {
				Bundle episodeArguments = (Bundle) fragment.getExtras();
				// Live pages cannot be queued, so reaching this point without an archived episode
				// is a state error.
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

				// An archived episode plays from this segment. A live page plays its channel
				// instead.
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
			// Without a stored segment id there is nothing to remove, but the action still counts
			// as handled.
			if (segmentId != null) {
				long id = segmentId;
				ProviderBatchOps.RemoveSegmentsTask task =
						new ProviderBatchOps.RemoveSegmentsTask(q5(), cancellationSignal, null);
				task.setResultHandler(handler, PendingAction.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
				task.notifyChange = true;
				task.execute(Long.valueOf(id));
			}
			return true;
		case R.id.share: {
			// Joins the non-empty values with newlines. A title "A", an empty artist and an album
			// "C" give "A\nC". With all three empty, nothing is shared.
			String text = TextUtils.join("\n",
					v1.u_2.l0(new String[] {segment.title, segment.artist, segment.album})
							.z(TextUtils::isEmpty)
							.g(v1.g_2.b()));
			if (!TextUtils.isEmpty(text)) {
				Intent intent = ArrayUtils.newIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, text);
				PackageManager pm = q5().getPackageManager();
				// Both intents are checked for a handler. A SecurityException when starting the
				// chooser is swallowed.
				if (intent.resolveActivity(pm) != null) {
					Intent chooserIntent = Intent.createChooser(intent, x4(R.string.title_share_via));
					try {
						if (chooserIntent.resolveActivity(pm) != null) {
							F5(chooserIntent);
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
	 * Adds the page on top of the current content so that back returns to it. The check throws
	 * when the transaction refuses back-stack use, as its message says.
	 */
	public final void showFragment(@NonNull EpisodeFragment fragment) {
		x0.s_2 fm = e4();

		x0.a ft = new x0.a(fm);
		ft.g(R.id.container_content, fragment, null, 1);
		if (!ft.h) {
			throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
		}
		ft.g = true;
		ft.i = null;
		ft.c();
	}

	@Override
	public void c5(Menu menu) {
		Fragment fragment = getCurrentFragment();

		List<Episode> episodes = getArchivedEpisodes();
		boolean empty = episodes.isEmpty();
		boolean copyLinkVisible = true;
		// The archived_episodes group is shown only when the current page has archived episodes.
		menu.setGroupVisible(R.id.archived_episodes, !empty);

		boolean hasWebPage = getShareUri() != null;
		menu.findItem(R.id.open_web_page).setEnabled(hasWebPage);
		MenuItem copyLinkItem = menu.findItem(R.id.copy_link);

		// A show dialog always offers copy link.
		if (getShowId() == null) {
			// Without a show, a link needs at least one episode that maps to a value.
			y1.b_2 episodeIterator = new y1.b_2<>(episodes);
			Iterator mapped = new z1.a0_2<>(episodeIterator, ChannelAudioFunction.INSTANCE);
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

		// The current page adjusts the menu last, so its changes win.
		if (fragment != null) {
			fragment.c5(menu);
		}
	}

	/**
	 * Segments failing PlayableSegmentPredicate, and segments that map to no values, are dropped.
	 * When none remain, no task starts. Every row shares one datePerformed, and the episode page
	 * URI may be null.
	 */
	public final void saveEpisodeSegments(@NonNull Episode episode, @NonNull Segment... segments) {
		jf.c_2 datePerformed = jf.c_2.w();
		String djNames = AppHelpers.toStringOrNull(getDjNamesText(q5()));
		Uri episodeUri = episodeUris.getOrDefault(FragmentType.EPISODE, null);
		v1.u_2 filtered = v1.u_2.l0(segments).z(PlayableSegmentPredicate.INSTANCE);
		SegmentValuesMapper mapper = new SegmentValuesMapper(this, episode, datePerformed, djNames, episodeUri);
		z1.a0_2 mappedValues = new z1.a0_2<>(filtered.b, mapper);
		w1.z_2 nonNull = new w1.z_2();
		Iterator iterator = new z1.u_2<>(mappedValues, nonNull);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		ContentValues[] values = list.toArray(new ContentValues[0]);
		if (values.length == 0) {
			return;
		}

		ProviderBatchOps.InsertSegmentsTask task =
				new ProviderBatchOps.InsertSegmentsTask(q5(), null, cancellationSignal);
		task.setResultHandler(handler, PendingAction.ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS.ordinal());
		task.execute(values);
	}

	/**
	 * @return the view of a shown dialog, else the anchor for this fragment's own view
	 */
	public final View getAnchorView() {
		// A dialog shown under DIALOG takes precedence over this fragment's own view. The result
		// is null when neither yields a view.
		v1.u_2 tags = v1.u_2.l0(new String[] {DIALOG});
		DialogFragmentLookup lookup = new DialogFragmentLookup(this);
		x1.c_2 params = tags.c;
		z1.a0_2 dialogs = new z1.a0_2<>(tags.b, lookup);
		w1.z_2 nonNull = new w1.z_2();
		v1.u_2 shownDialogs = new v1.u_2<>(params, new z1.u_2<>(dialogs, nonNull));
		v1.u_2 dialogViews = new v1.u_2<>(shownDialogs.c,
				new z1.a0_2<>(shownDialogs.b, DialogViewFunction.INSTANCE));
		v1.u_2 ownViews = v1.u_2.l0(new View[] {G}).z0();
		return (View) v1.u_2.m(dialogViews,
				new v1.u_2<>(ownViews.c, new z1.a0_2<>(ownViews.b, AnchorViewFunction.INSTANCE)))
				.z0()
				.B()
				.d(null);
	}

	@Override
	public boolean onActionExpand(@NonNull EpisodeFragment fragment, @NonNull MenuItem item) {
		onMenuItemActionExpand(item);
		return true;
	}

	public final boolean applyEpisodeSegments(
			long playlistId, int playUntilSegment, @NonNull Episode[] episodes, @Nullable Segment segment) {
		int length = episodes.length;
		if (listener == null) {
			return false;
		}

		List requests = v1.u_2.l0(episodes)
				.f0(new EpisodeMapper2(this, segment))
				.g(v1.g_2.e());

		if (listener.applySegments(this, playlistId, playUntilSegment, requests)) {
			// Clear the selection of a shown episode list.
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof EpisodeListFragment) {
				EpisodeListFragment listFragment = (EpisodeListFragment) fragment;
				listFragment.adapter.v();
				EpisodeListModel adapter = listFragment.adapter;
				int count = adapter.f();
				je.f_2 payload = je.f_2.SELECTION;
				adapter.b.d(0, count, payload);
			}
		}

		return true;
	}

	@Override
	public boolean onEpisodeItemLongClick(@NonNull EpisodeFragment fragment, @NonNull Segment segment) {
		// Shows the segment info but returns false.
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
		LinearLayout fabContainer = this.fabContainer;
		if (fab != null && fabContainer != null) {
			CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
			FloatingBehavior behavior =
					(FloatingBehavior) ((CoordinatorLayout.f_2) fabContainer.getLayoutParams()).a_4;
			// Starts from the behavior's current opacity so that an interrupted change continues
			// from where it is.
			float startOpacity = behavior.scrimOpacity;
			float endOpacity = expand
					? c0.h_2.c(q5().getResources(), R.dimen.show_dialog_expanded_fab_scrim_opacity) : 0.0F;

			ColorStateList backgroundTintList = fab.getBackgroundTintList();
			int backgroundColor;
			if (backgroundTintList == null) {
				// Fallback start colors for a FAB with no tint list.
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
				// A theme without colorAccent falls back to the background color, so the
				// background tint does not change.
				accentColor = array.getColor(0, backgroundColor);
			} finally {
				array.recycle();
			}

			z9.b_2 evaluator = z9.b_2.a_4;
			ValueAnimator backgroundAnimator = ValueAnimator.ofObject(evaluator, backgroundColor, accentColor);
			backgroundAnimator.addUpdateListener(new FabBackgroundTintUpdater(fab));
			ValueAnimator imageAnimator = ValueAnimator.ofObject(evaluator, imageColor, accentColor);
			imageAnimator.addUpdateListener(new FabImageTintUpdater(fab));
			AnimatorSet tintIn = new AnimatorSet();
			tintIn.setDuration(p4().getInteger(android.R.integer.config_shortAnimTime))
					.setInterpolator(Interpolators.FORWARD);
			tintIn.playTogether(backgroundAnimator, imageAnimator);
			tintIn.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});

			// Clones keep the evaluator and update listeners, so only the start and end values
			// need swapping.
			ValueAnimator backgroundReverse = backgroundAnimator.clone();
			backgroundReverse.setObjectValues(accentColor, backgroundColor);
			ValueAnimator imageReverse = imageAnimator.clone();
			imageReverse.setObjectValues(accentColor, imageColor);
			AnimatorSet tintOut = new AnimatorSet();
			// The second half lasts as long as the first, so the whole tint takes twice
			// config_shortAnimTime.
			AnimatorSet timedTintOut = tintOut.setDuration(tintIn.getDuration());
			Interpolator reverseInterpolator = Interpolators.REVERSE;
			timedTintOut.setInterpolator(reverseInterpolator);
			tintOut.playTogether(backgroundReverse, imageReverse);

			ValueAnimator scrimAnimator = ValueAnimator.ofFloat(startOpacity, endOpacity)
					.setDuration(p4().getInteger(android.R.integer.config_mediumAnimTime));
			scrimAnimator.setInterpolator(reverseInterpolator);
			scrimAnimator.addUpdateListener(new ScrimOpacityUpdater(behavior, coordinatorLayout));

			AnimatorSet tint = new AnimatorSet();
			tint.playSequentially(tintIn, tintOut);
			AnimatorSet all = new AnimatorSet();
			all.playTogether(scrimAnimator, tint);
			return all;
		}
		return null;
	}

	public final boolean isEpisodeFragmentShown() {
		// Also true when the list reports archived episodes, not only for an episode page.
		return e4().F(R.id.container_content) instanceof EpisodeFragment || !getArchivedEpisodes().isEmpty();
	}

	@Override
	public void onNewPlaylistRequested(@NonNull PlaylistDialogFragment dialog) {
		x0.s_2 fm = e4();
		x0.a ft = new x0.a(fm);
		// Replaces any dialog under DIALOG with the create dialog, which gets the same extras.
		x0.c_2 existingDialog = (x0.c_2) fm.G(DIALOG);
		if (existingDialog != null) {
			ft.h(existingDialog);
		}

		CreatePlaylistDialog.newInstance(x4(R.string.action_add), dialog.getExtras())
				.M5(ft, DIALOG);
	}

	public final void collapseFab() {
		// The expanded flag is not changed here. CollapseActions runs when the first tint half
		// ends, and nothing runs when the views are missing.
		if (!expanded) {
			return;
		}
		Animator animator = createFabAnimator(false, new CollapseActions(this));
		if (animator != null) {
			animator.start();
		}
	}

	@Override
	public void onEpisodeLongClick(@NonNull EpisodeListFragment fragment, @NonNull Episode episode,
			@NonNull Point p) {
		// Opens the archived page with a reveal, only while fragment.getEpisodes() is empty.
		if (fragment.getEpisodes().isEmpty()) {
			EpisodeFragment episodeFragment = newArchivedEpisodeFragment(episode);
			episodeFragment.setRevealArguments(new PointF(p.x, p.y), 0.0F, true);
			showFragment(episodeFragment);
		}
	}

	@Override
	public void h5() {
		super.h5();
		updateAnimatedIcons();
	}

	@Nullable
	public final CharSequence getDjNamesText(@NonNull Context context) {
		String[] names = getDjNames();
		// Null rather than empty text, so the subtitle view is hidden.
		return names.length == 0 ? null : AppHelpers.formatDjNames(context, names);
	}

	@Override
	public void i5() {
		super.i5();
		updateAnimatedIcons();
	}

	@Nullable
	public final Integer getChannelId() {
		Bundle args = g;
		// Null only when CHANNEL_ID is absent. A stored 0 is still returned.
		return args.containsKey("CHANNEL_ID") ? Integer.valueOf(args.getInt("CHANNEL_ID")) : null;
	}

	@Override
	public void invalidateOptionsMenu() {
		Toolbar toolbar = this.toolbar;
		if (toolbar == null) {
			return;
		}

		MenuInflater menuInflater = p5().getMenuInflater();
		Menu menu = toolbar.getMenu();
		menu.clear();

		O4(menu, menuInflater);
		c5(menu);
	}

	@Override
	public void j5(View view, Bundle savedInstanceState) {
		super.j5(view, savedInstanceState);
		FrameLayout header = headerContainer;
		LinearLayout buttons = fabContainer;
		expandedTitleView = (TextView) m0.n_2.o(header, R.id.expanded_title);
		expandedSubtitleView = (TextView) m0.n_2.o(header, R.id.expanded_subtitle);
		descriptionView = (TextView) m0.n_2.o(header, R.id.description);
		dateView = (TextView) m0.n_2.o(header, R.id.date);
		avatarView = (TextView) m0.n_2.o(header, R.id.avatar);
		playNowButton = (SecondaryButtonConstraintLayout) m0.n_2.o(buttons, R.id.play_now);
		playNextButton = (SecondaryButtonConstraintLayout) m0.n_2.o(buttons, R.id.play_next);
		for (TextView textView : new TextView[] {dateView}) {
			ViewUtils2.tintCompoundDrawables(textView, textView.getTextColors());
		}

		FloatingActionButton fab = this.fab;
		fab.setOnClickListener(new FabClickListener(this));
		fab.setImageResource(R.drawable.avd_play_close_black_24dp);
		fab.setContentDescription(u4(R.string.description_play));
		fab.setRippleColor(0);
		TypedArray array = contentContainer.getContext()
				.obtainStyledAttributes(new int[] {android.R.attr.colorForeground, android.R.attr.colorForegroundInverse});
		try {
			fab.setBackgroundTintList(array.getColorStateList(0));
			fab.setImageTintList(array.getColorStateList(1));
		} finally {
			array.recycle();
		}

		playNowButton.setVisibility(View.GONE);
		FloatingActionButton playNowFab = playNowButton.getFloatingActionButton();
		playNowFab.setImageResource(R.drawable.ic_volume_up_black_24dp);
		TextView playNowLabel = playNowButton.getLabelTextView();
		playNowLabel.setText(isEpisodeOnly() && g.getParcelable("EPISODE") == null && getChannelId() != null
				? R.string.action_listen : R.string.action_play_now);
		v1.u_2 playNowViews = v1.u_2.l0(new View[] {playNowFab, playNowLabel});
		while (playNowViews.b.hasNext()) {
			View clickable = (View) playNowViews.b.next();
			clickable.setOnClickListener(new PlayerClickListener(this));
		}

		playNextButton.setVisibility(View.GONE);
		FloatingActionButton playNextFab = playNextButton.getFloatingActionButton();
		playNextFab.setImageResource(R.drawable.ic_playlist_entry_add_black_24dp);
		TextView playNextLabel = playNextButton.getLabelTextView();
		playNextLabel.setText(R.string.action_play_next);
		v1.u_2 playNextViews = v1.u_2.l0(new View[] {playNextFab, playNextLabel});
		while (playNextViews.b.hasNext()) {
			View clickable = (View) playNextViews.b.next();
			clickable.setOnClickListener(new QueueClickListener(this));
		}

		toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));
	}

	@Nullable
	public final Fragment getCurrentFragment() {
		return e4().F(R.id.container_content);
	}

	@NonNull
	public final String[] getDjNames() {
		String[] names = g.getStringArray("DJ_NAMES");
		// Never null, so callers can test the length.
		return names == null ? EmptyArrays.STRING : names;
	}

	/**
	 * @return the archived episodes of the current fragment
	 */
	@NonNull
	public final List<Episode> getArchivedEpisodes() {
		Fragment fragment = e4().F(R.id.container_content);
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
		return g.getString("SHOW_ID");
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

		// The EPISODE page URI belongs to the current page, so it is attached only when this
		// fragment is current.
		Uri uri = getCurrentFragment() == fragment
				? episodeUris.getOrDefault(FragmentType.EPISODE, null)
				: null;
		listener.addEpisodeBookmark(this, episode, jf.c_2.w(), getShowId(), uri);
		return true;
	}

	@Nullable
	public final String getShowTitle() {
		return g.getString("SHOW_TITLE");
	}

	@Override
	public void setSubscription(@NonNull EpisodeListFragment fragment, boolean subscribed) {
		if (listener != null) {
			listener.setShowSubscribed(this, getShowId(), subscribed);
		}
	}

	@Nullable
	public final Range<jf.c_2> getSlotTimeRange() {
		Parcelable[] values = g.getParcelableArray("SLOT_TIME_RANGE");
		if (values == null) {
			return null;
		}
		int length = values.length;
		v1.u_2 bundles = v1.u_2.l0(values).q0(Bundle.class);
		w1.i_2 readInstant = (w1.i_2<Bundle, jf.c_2>) ThreeTenParcelables::readInstant;
		Iterator iterator = new z1.a0_2<>(bundles.b, readInstant);
		ArrayList<Object> list = new ArrayList<>();
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		jf.c_2[] times = list.toArray(new jf.c_2[0]);
		return Range.create(times[0], times[1]);
	}

	@Nullable
	public final Uri getShareUri() {
		if (isEpisodeOnly()) {
			Integer id = AppHelpers.getBundleIntegerOr(g, "EPISODE_ID", null);
			if (id != null) {
				return Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(id).d().i);
			}
		}
		List<Episode> episodes = getArchivedEpisodes();
		if (!episodes.isEmpty()) {
			return episodes.size() < 2 ? episodes.get(0).infoUri : null;
		}
		String showId = getShowId();
		if (showId != null) {
			return Uri.parse(ArchiveEpisodeLoader.playlistBuilder(showId).d().i);
		}
		return null;
	}

	@Override
	public void q2(b1.c_2 loader, Object data) {
		HtmlPreviewLoader.PreviewResult result = (HtmlPreviewLoader.PreviewResult) data;
		HtmlPreviewLoader previewLoader = (HtmlPreviewLoader) loader;
		FragmentType fragmentType = FragmentType.values()[loader.a_4];

		Fragment fragment = getCurrentFragment();
		if (!fragmentType.fragmentClass.isInstance(fragment)) {
			return;
		}

		ArchivedEpisodeTask task = null;
		Uri uri;
		if (result == null) {
			uri = null;
		} else {
			v1.r_2 first = HtmlPreviewLoader.mapToUris(v1.u_2.o0(result.elements), result.attributes)
					.z0()
					.B();
			uri = (Uri) (!first.a() ? v1.r_2.b : v1.r_2.c(ViewUtils2.normalizeUri((Uri) first.a))).d(null);
		}

		if (uri == null) {
			episodeUris.remove(fragmentType);
		} else {
			episodeUris.put(fragmentType, uri);
		}

		if (listener != null && uri != null) {
			task = new ArchivedEpisodeTask(this, previewLoader, uri);
		}

		AppBarDialogFragment.BannerTarget target = bannerTarget;
		// The episodes page also loads with a null URI. When a banner load starts,
		// ArchivedEpisodeTask waits for it through GlideRequestListener. Otherwise the task runs
		// at once.
		if (target != null && (uri != null || fragmentType == FragmentType.EPISODES)) {
			r5.b_2<Drawable> requestBuilder = AppHelpers.glideWith(this)
					.v(uri)
					.f0(a2.g_2.LOW)
					.Y(ImageTransform.CenterCropTransform)
					.U();
			requestBuilder.h0(q2.c_2.b());
			if (task != null) {
				requestBuilder.S(new GlideRequestListener(this, task));
			}
			requestBuilder.M(target);
		} else if (task != null) {
			task.run();
		}
	}

	public final boolean isEpisodeOnly() {
		return g.getBoolean("EPISODE_ONLY", false);
	}

	@Override
	public void onPagerUpdated(@NonNull EpisodeFragment fragment) {
		invalidateOptionsMenu();
		collapseFab();
	}

	@Override
	public boolean isDismissable() {
		AppBarLayout2 appBar = this.appBar;
		// Only while the app bar's vertical offset is non-zero.
		return appBar != null && appBar.getVerticalOffset() != 0;
	}

	/**
	 * Restarts the page loader that matches the fragment and refreshes the header, FAB and menu.
	 *
	 * @param fragment  current content fragment
	 */
	public final void updateShowLoader(@Nullable Fragment fragment) {
		// The header text is refreshed before the loader restart, which reads no text.
		updateTextViews();

		a1.a loaderManager = a1.a.c(this);
		qe.w_2.a builder = WFMUApplication.newArchiveUrlBuilder();
		builder.b("playlists");
		boolean isEpisodeFragment = fragment instanceof EpisodeFragment;
		Bundle args = null;
		Episode episode;
		qe.w_2 playlistUrl;
		qe.w_2 configUrl;
		// For an archived episode, the segments given are "playlists", "shows" and its episode id.
		// A live page with EPISODE_ID adds "playlist_only". Any other page has no episode URL.
		if (isEpisodeFragment) {
			Bundle episodeArguments = (Bundle) ((EpisodeFragment) fragment).getExtras();
			episode = (Episode) episodeArguments.getParcelable(ARCHIVED_EPISODE);
			if (episode != null) {
				builder.b("shows");
				builder.b(String.valueOf(episode.episodeId));
				playlistUrl = builder.d();
			} else if (episodeArguments.containsKey("EPISODE_ID")) {
				builder.b("shows");
				builder.b(String.valueOf(episodeArguments.getInt("EPISODE_ID")));
				builder.b("playlist_only");
				playlistUrl = builder.d();
			} else {
				playlistUrl = null;
			}

			if (playlistUrl != null) {
				configUrl = SelectorsConfig.episodeConfigUrlBuilder().d();
			} else {
				configUrl = null;
			}
		} else {
			playlistUrl = null;
			episode = null;
			configUrl = null;
		}

		// Falls back to the show page. With showId "ab", the segments given are "playlists" then
		// "AB".
		if (playlistUrl == null) {
			String showId = getShowId();
			if (!TextUtils.isEmpty(showId)) {
				builder.b(showId.toUpperCase());
				playlistUrl = builder.d();
				configUrl = SelectorsConfig.showConfigUrlBuilder().d();
			}
		}

		if (playlistUrl != null) {
			args = new Bundle(3);
			args.putString("URL", playlistUrl.i);
			if (configUrl != null) {
				args.putString("SELECTORS_CONFIG_URL", configUrl.i);
			}
			if (episode != null) {
				args.putParcelable("EPISODE", episode);
			}
		}

		// At most one FragmentType may match the fragment, and two matches throw. With no
		// fragment, currentType is null.
		v1.u_2 types = v1.u_2.l0(FragmentType.values());
		FragmentTypePredicate predicate = new FragmentTypePredicate(fragment);
		Iterator iterator = new z1.u_2<>(types.b, predicate);
		v1.r_2 match;
		if (iterator.hasNext()) {
			Object first = iterator.next();
			if (iterator.hasNext()) {
				throw new IllegalStateException("Stream contains more than one element");
			}
			match = new v1.r_2<>(first);
		} else {
			match = v1.r_2.b;
		}
		FragmentType currentType = (FragmentType) match.e();

		// The current type is called with a(ordinal) without args. It goes through f, after
		// forgetting its URI, for a non-zero ordinal, and through e for ordinal 0. Other types get
		// a(ordinal), except ordinal 0, which is never passed to a() here.
		for (FragmentType type : FragmentType.values()) {
			int ordinal = type.ordinal();
			if (type == currentType) {
				if (args == null) {
					loaderManager.a(ordinal);
				} else if (currentType.ordinal() != 0) {
					episodeUris.remove(currentType);
					loaderManager.f(ordinal, args, this);
				} else {
					loaderManager.e(ordinal, args, this);
				}
			} else if (type.ordinal() != 0) {
				loaderManager.a(ordinal);
			}
		}

		updateFab();
		invalidateOptionsMenu();
	}

	@Override
	public void onRemoveShow(@NonNull EpisodeListFragment fragment) {
		if (listener != null) {
			listener.removeShow(this, getShowId());
		}
	}

	public final int showSegmentInfo(@NonNull EpisodeFragment fragment, @NonNull Segment segment) {
		// Replaces any dialog under DIALOG.
		x0.s_2 fm = e4();
		x0.a ft = new x0.a(fm);
		Fragment existingDialog = fm.G(DIALOG);
		if (existingDialog != null) {
			ft.h(existingDialog);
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
			djNames = TextUtils.isEmpty(episode.djName) ? getDjNamesText(q5()) : episode.djName;
		} else {
			// A live page passes its channel id as the archive id, with no episode id and no info
			// URI. A page with neither an episode nor a channel throws.
			if (!episodeArguments.containsKey("CHANNEL_ID")) {
				throw new IllegalStateException();
			}
			archiveId = episodeArguments.getInt("CHANNEL_ID");
			showTitle = getShowTitle();
			djNames = getDjNamesText(q5());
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
		builder.setBreak(segment.setBreak);
		builder.setStartOffset(segment.startOffset);
		builder.setArchiveId(archiveId);
		builder.setEpisodeId(episodeId);
		builder.setShowActions(true);
		builder.setEpisodeUri(infoUri);
		builder.setShowTitle(showTitle);
		builder.setDjNames(djNames);
		builder.args.putParcelable("EXTRAS", extras);
		SegmentInfoDialog dialog = builder.build();
		// onCommitted runs only after the transaction is committed.
		ft.j(() -> dialog.onCommitted());
		return dialog.M5(ft, DIALOG);
	}

	@Override
	public void onEpisodesLoaded(@NonNull EpisodeListFragment fragment, @Nullable List<Episode> episodes) {
		// A null or empty result changes nothing.
		if (episodes == null || episodes.isEmpty()) {
			return;
		}

		final Episode episode = episodes.get(0);

		// Fill in show details that are still missing from the first episode.
		Bundle args = g;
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
			if (A4() ? (s == null || !s.Q()) : true) {
				v5(args);
			}
			// The text views are refreshed only while the view exists.
			if (G != null) {
				updateTextViews();
			}
		}

		Context context = q5();
		String showId = fragment.getShowId();
		v1.u_2 all = v1.u_2.m0(episodes);
		Object latest = new v1.u_2<>(all.c, new z1.a0_2<>(all.b, PubDateFunction.INSTANCE)).u0().H().a;
		if (latest != null) {
			// Remember the newest publish date of the show.
			jf.c_2 pubDate = (jf.c_2) latest;
			ContentValues cv = new ContentValues(2);
			cv.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
			cv.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), Long.valueOf(pubDate.b));
			ProviderBatchOps.NotifyTask task = new ProviderBatchOps.NotifyTask(context, null, cancellationSignal);
			task.loadNotificationPref();
			task.execute(new ContentValues[] {cv});
		}
	}

	public final void updateAnimatedIcons() {
		y2.f_2 target = bannerTarget;
		Drawable drawable;
		if (target == null) {
			drawable = null;
		} else {
			drawable = target.j();
		}
		if (drawable == null) {
			return;
		}

		boolean start = receiverRegistered && I && AppHelpers.isInteractive(q5());

		v1.u_2 drawables;
		if (drawable instanceof LayerDrawable) {
			LayerDrawable layered = (LayerDrawable) drawable;
			v1.l_2 indices = v1.l_2.B(0, layered.getNumberOfLayers());
			w1.o_2 getLayer = index -> layered.getDrawable(index);
			drawables = new v1.u_2<>(indices.c, new z1.f_2<>(indices.b, getLayer));
		} else {
			drawables = v1.u_2.l0(new Drawable[] {drawable});
		}

		v1.u_2 animatables = drawables.z0().q0(Animatable.class);
		while (animatables.b.hasNext()) {
			Animatable animatable = (Animatable) animatables.b.next();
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
		Context context = q5();
		Fragment fragment = getCurrentFragment();
		ChannelListParser.Channel channel = null;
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
				// Any EpisodeFragment without CHANNEL_ID must carry ARCHIVED_EPISODE, because it
				// is read without a null check.
				Episode episode = (Episode) extras.getParcelable(ARCHIVED_EPISODE);
				String programTitle = TextUtils.isEmpty(episode.programTitle) ? getShowTitle() : episode.programTitle;
				djNames = TextUtils.isEmpty(episode.djName) ? getDjNamesText(context) : episode.djName;
				String html = episode.description;
				description = html == null ? null : z.a.r(html, 0);
				title = programTitle;
			}

			// 22: date with weekday and year; 524310: the same, abbreviated.
			if (extras.containsKey("SLOT_START_TIME")) {
				jf.c_2 slotStart = jf.c_2.x(extras.getLong("SLOT_START_TIME"));
				jf.p_2 zone = jf.p_2.v();
				long millis = jf.s_2.I(slotStart, zone).w().G();
				headerDate = DateUtils.formatDateTime(context, millis, 22);
				toolbarDate = DateUtils.formatDateTime(context, millis, 524310);
				if (extras.containsKey("SLOT_END_TIME")) {
					jf.c_2 now = jf.c_2.w();
					jf.c_2 slotEnd = jf.c_2.x(extras.getLong("SLOT_END_TIME"));
					// Both bounds are inclusive. A slot from 10:00 to 12:00 is still LIVE_ACTIVE
					// at exactly 12:00.
					if (now.compareTo(slotStart) >= 0 && now.compareTo(slotEnd) <= 0) {
						statuses.add(StatusToken.LIVE_ACTIVE);
					}
				}
			} else if (live) {
				jf.p_2 zone = jf.p_2.v();
				jf.c_2 now = jf.c_2.x(System.currentTimeMillis());
				jf.q_2 offset = zone.s().a(now);
				long millis = jf.s_2.H(jf.e_2.G(now.b, now.c, offset), jf.p_2.v()).w().G();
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
			description = g.getString("SHOW_DESCRIPTION");
			headerDate = null;
			toolbarDate = null;
		}

		// An empty title falls back to the "unknown" title, which also seeds headerColor.
		if (TextUtils.isEmpty(title)) {
			title = x4(R.string.title_unknown);
		}

		q1.f0_2.a(headerContainer, null);
		expandedTitleView.setText(title);
		ViewUtils2.setTextOrGone(expandedSubtitleView, djNames);
		ViewUtils2.setLinkedTextOrGone(descriptionView, description, null, 4);

		int tokenMargin = p4().getDimensionPixelSize(R.dimen.margin_token_dp);
		TextView dateView = this.dateView;
		v1.u_2 headerDates = v1.u_2.n0(headerDate);
		v1.u_2 statusStream = v1.u_2.i0(statuses);
		HeaderStatusFilter headerFilter = new HeaderStatusFilter(context);
		v1.u_2 headerStatuses = new v1.u_2<>(statusStream.c, new z1.u_2<>(statusStream.b, headerFilter)).u0();
		HeaderStatusTokenFactory headerTokenFactory = new HeaderStatusTokenFactory(context, tokenMargin);
		v1.u_2 headerParts = v1.u_2.m(headerDates,
				new v1.u_2<>(headerStatuses.c, new z1.a0_2<>(headerStatuses.b, headerTokenFactory)));
		w1.a0_2 isEmpty = (w1.a0_2<CharSequence>) TextUtils::isEmpty;
		ViewUtils2.setTextOrGone(dateView,
				AppHelpers.join(null, (Iterable) headerParts.z(isEmpty).g(v1.g_2.b())));

		titleView.setText(title);
		TextView subtitleView = this.subtitleView;
		v1.u_2 toolbarDates = v1.u_2.n0(toolbarDate);
		y1.b_2 statusIterator = new y1.b_2<>(statuses);
		ToolbarStatusFilter toolbarFilter = new ToolbarStatusFilter(context);
		v1.u_2 toolbarStatuses = new v1.u_2<>(null, new z1.u_2<>(statusIterator, toolbarFilter)).u0();
		ToolbarStatusTokenFactory toolbarTokenFactory = new ToolbarStatusTokenFactory(context, tokenMargin);
		ViewUtils2.setTextOrGone(subtitleView,
				AppHelpers.join(null,
						(Iterable) v1.u_2.m(toolbarDates,
								new v1.u_2<>(toolbarStatuses.c, new z1.a0_2<>(toolbarStatuses.b, toolbarTokenFactory)))
								.z(isEmpty)
								.g(v1.g_2.b())));

		if (headerColor == null) {
			setHeaderColor(headerColor = ColorUtils.colorFor(title, ColorUtils.Tone.PRIMARY));
		}

		String showId = getShowId();
		Integer channelId = getChannelId();
		if (channelId != null) {
			channel = ChannelListParser.Channel.fromId(channelId);
		}
		// A channel icon is used only for channel dialogs without a show id. A non-resource icon
		// falls back to the radio drawable. A null showId clears the avatar text.
		if (showId == null && channel != null) {
			Object icon = channel.getIcon();
			if (icon instanceof Integer) {
				avatarView.setBackgroundResource((Integer) icon);
			} else {
				avatarView.setBackgroundResource(R.drawable.ic_radio_black_24dp);
			}
		}
		avatarView.setText(showId);
	}

	@Override
	public boolean isEpisodeSelectable(@NonNull EpisodeListFragment fragment, @Nullable Episode episode) {
		return episode != null;
	}

	@Override
	public void onSegmentChanged(@NonNull SegmentInfoDialog dialog) {}

	/**
	 * Ordinals are passed as result codes with handler, so reordering or inserting entries changes
	 * the codes.
	 */
	public enum PendingAction {
		ON_POST_EXECUTE_INSERT_PLAYLISTS,
		ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG,
		ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_LASTFM_LOVE
	}

	/**
	 * Ordinals are loader ids, and N2, E3 and q2 index values() with them. Ordinal 0, EPISODES, is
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

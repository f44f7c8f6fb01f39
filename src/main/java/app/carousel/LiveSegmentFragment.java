package app.carousel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.text.HtmlCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import app.archive.segments.ProviderBatchOps;

import app.dialog2.PlaybackController;

import app.episode.MediaSessionCallback;

import app.feed.NetworkLoader;

import app.feed2.ChannelListParser;
import app.feed2.ChannelListParser.Station;
import app.feed2.LiveShowLoader;
import app.feed2.LiveShowLoader.LiveSegment;
import app.feed2.LiveShowLoader.LiveSegmentResult;

import app.text.TitleFormatter;

import app.image.target.DrawableTarget;
import app.image.target.ImageViewTintTarget;

import app.image2.ImageRequestBuilder;

import app.util.AppHelpers;

import app.util2.Interpolators;
import app.util2.ViewUtils2;

import com.einzelcode.woofmoo.R;

import java.util.EnumSet;
import java.util.Objects;

import ui.statustoken.StatusToken;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.Stream;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * One pager page per channel. It binds the loaded LiveSegment to the views, marks the channel that
 * is currently playing, and keeps the segment loader running only while the page is shown.
 */
public class LiveSegmentFragment extends PlaybackController implements LoaderManager.LoaderCallbacks {

	public static final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
	/**
	 * Static, so every page of the pager shares this single instance.
	 */
	public static final ArrayMap<StatusToken, Integer> tokenCache = new ArrayMap<>(2);
	/**
	 * These keys are used both in visibilityState and in the saved instance state, so
	 * onViewCreated can restore visibilities before any model is bound.
	 */
	private static final String
		VISIBILITY_SEGMENT_TITLE_ARTIST = "VISIBILITY_SEGMENT_TITLE_ARTIST",
		VISIBILITY_SHOW_NAME            = "VISIBILITY_SHOW_NAME",
		VISIBILITY_STATUS_TOKENS        = "VISIBILITY_STATUS_TOKENS";
	
	static {
		Stream.of(new StatusToken[]{StatusToken.LIVE_ACTIVE, StatusToken.NOW_PLAYING})
			.forEachIndexed(Integer.MIN_VALUE, 1, IndexRegistry.instance)
		;
	}
	
	
	/*
	 *  Fields
	 */
	
	public ConstraintLayout contentLayout;
	public LiveSegmentListener listener;
	public LiveSegment model;
	public boolean isCurrentChannel;
	public Drawable defaultBackground;
	public ImageViewTintTarget logoHolder;
	public TextView channelTitleView, showNameView, segmentTitleView;
	public LinearLayout statusTokensLayout;
	public PointF touchPoint;  // record of last tap position
	public View backgroundView;
	
	/** Saved visibility state of conditionally-visible views. */
	public final Bundle visibilityState = new Bundle();
	
	
	// region Operation
	
	@Override
	public void updateCurrentQueueId() {
		super.updateCurrentQueueId();
		
		boolean changed = false;
		
		// Check playback state, retrieve current episode ID (if any) from current queue item data
		Integer currentId = null;
		PlaybackStateCompat playbackState = getPlaybackState();
		if (playbackState != null && AppHelpers.isPlaybackStateActive(playbackState)) {
			MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
			MediaDescriptionCompat description = (queueItem != null ? queueItem.getDescription() : null);
			Bundle extras = (description != null ? description.getExtras() : null);
			if (extras != null) {
				// A missing or non-Integer value becomes null instead of throwing
				// ClassCastException.
				Integer archiveId = extras.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID) instanceof Integer
					? (Integer)extras.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID)
					: null;
				Integer episodeId = extras.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID) instanceof Integer
					? (Integer)extras.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID)
					: null;
				currentId = ProviderBatchOps.ifEqual(archiveId, episodeId);
			}
		}
		
		// Track whether this channel is the one currently playing
		boolean isCurrent = Objects.equals(getChannel().channelId, currentId);
		// Only a change of this flag triggers a rebind, so repeated queue updates in the same
		// state skip the animated transition.
		if (isCurrent != isCurrentChannel) {
			isCurrentChannel = isCurrent;
			changed = true;
		}
		
		// Bind changed model to views
		if (changed && contentLayout != null) {
			updateContent(true);
		}
	}

	/**
	 * Returns true only when the model differs by equals. Replacing a non-null model with null
	 * counts as a change.
	 */
	public final boolean updateModel(LiveSegment model) {
		if (!Objects.equals(model, this.model)) {
			this.model = model;
			return true;
		}
		return false;
	}
	
	/**
	 * Updates views from current model values, optionally animating.
	 */
	public final void updateContent(boolean animate) {
		// Transition layouts if animating
		if (animate) {
			TransitionSet transition = new AutoTransition();
			transition.setInterpolator(Interpolators.FAST_OUT_SLOW_IN);
			TransitionManager.beginDelayedTransition(contentLayout, transition);
		}
		
		{ // segment information
			// Only segments with an episode id are clickable, and only if a listener can receive
			// the click. Otherwise the background drawable captured in onViewCreated is removed.
			boolean isSegmentInformation = (model != null && model.episodeId != null);
			backgroundView.setClickable(isSegmentInformation && listener != null);
			backgroundView.setBackground(backgroundView.isClickable() ? defaultBackground : null);
		}
		
		// isSegmentInfoShown dereferences the model, so the null check must come first.
		boolean showInfo = (model != null && isSegmentInfoShown(model, getChannel().channelId));
		{ // show name
			CharSequence showName = (showInfo ? model.rawShowName : null);
			ViewUtils2.setTextOrHide(showNameView, showName);
			
			// Visibility is recorded after each change so onSaveInstanceState stores what is on
			// screen.
			visibilityState.putInt(VISIBILITY_SHOW_NAME, showNameView.getVisibility());
		}
		{ // segment title/artist
			CharSequence segmentTitleArtist = (model != null ? buildTitleLine(requireContext(), model) : null);
			ViewUtils2.setTextOrHide(segmentTitleView, segmentTitleArtist);
			
			int visibility = segmentTitleView.getVisibility();
			visibilityState.putInt(VISIBILITY_SEGMENT_TITLE_ARTIST, visibility);
			// Without a title line the show name may use two lines. Next to a visible title line
			// it is limited to one.
			showNameView.setMaxLines(visibility == View.GONE ? 2 : 1);
		}
		{ // status tokens
			EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
			if (showInfo) {
				tokens.add(StatusToken.LIVE_ACTIVE);
			}
			if (isCurrentChannel) {
				tokens.add(StatusToken.NOW_PLAYING);
			}
			
			// Sorted tokens
			StatusToken.updateTokensSorted(statusTokensLayout, tokens, tokenCache);
			// An empty token set hides the row so it takes no space.
			statusTokensLayout.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);
			
			visibilityState.putInt(VISIBILITY_STATUS_TOKENS, statusTokensLayout.getVisibility());
		}
		
		{ // logo
			// A null model makes the logo fall back to the station images.
			loadLogo(this.model);
		}
		
		// Constrain the end of the show name to the matching guideline (7: end side)
		ConstraintSet set = new ConstraintSet();
		set.clone(contentLayout);
		// A one-line show name beside a visible title line ends at the show-name guideline. In
		// every other case it extends to the title/artist guideline.
		set.connect(showNameView.getId(), 7,
			(showNameView.getMaxLines() == 1 && segmentTitleView.getVisibility() == View.VISIBLE ?
				R.id.guideline_end_show_name : R.id.guideline_end_title_artist),
			7
		);
		set.applyTo(contentLayout);
	}
	
	/**
	 * Loads the logo of the given segment, falling back to the station's logo or art. Returns the loaded image
	 * model, or {@code null} if no load is performed.
	 */
	public final Object loadLogo(LiveSegment currentModel) {
		// Before onViewCreated and after onDestroyView there is no view to load into.
		if (logoHolder == null) {
			return null;
		}
		Station station = Station.fromId(getChannel().channelId);
		Uri segmentUri = (currentModel != null ? currentModel.imageUri : null);
		
		// Choose current model logo, station logo, station art, or none
		Object model = Stream.of(segmentUri,
			(station != null ? station.getLogoUri() : null),
			(station != null ? station.getArtUri() : null)
		).withoutNulls()
			.findFirst()
			.orElse(null);
		
		ImageRequestBuilder requestBuilder = AppHelpers.applyModelToRequest(AppHelpers.getGlideRequestManagerForFragment(this).asDrawable(), model);
		ImageRequestBuilder builder;
		// This is an identity test. When every candidate is null, model and segmentUri are both
		// null and the segment branch is taken.
		if (model != segmentUri) {  // station image
			builder = requestBuilder.centerCrop();
		} else {  // segment image
			BaseRequestOptions options = requestBuilder.fitCenter();
			builder = (ImageRequestBuilder)options;
		}
		
		ImageRequestBuilder request = builder
			.placeholder(R.drawable.ll_segment_live_default_24dp)
			.applyRequestOptions(Priority.LOW)
			.applyTransformation(DiskCacheStrategy.RESOURCE);
		request.addListener(new OutlineRequestListener(this, segmentUri));
		request.into(logoHolder);
		// The chosen model is returned whether or not the load later succeeds.
		return model;
	}
	
	// endregion
	
	// region Loader
	
	public final void refreshLoaderState() {
		if (getContext() == null) {
			return;
		}
		
		// The loader runs only while all display conditions hold
		boolean started = (receiverRegistered && getUserVisibleHint() && isScreenInteractive());
		// Loader id 0 is the only id this fragment uses. setUserVisibleHint and the refresh menu
		// item use the same id.
		NetworkLoader loader = (LiveShowLoader)LoaderManager.getInstance(this).getLoader(0);
		// Null until setUserVisibleHint first initializes the loader.
		if (loader != null) {
			loader.setStarted(started);
		}
	}
	
	@Override
	public Loader<LiveSegmentResult> onCreateLoader(int id, Bundle args) {
		// CHANNEL_ID is always present. An absent FORCE_NETWORK reads false, so only the refresh
		// menu item forces a network load.
		int channelId = args.getInt("CHANNEL_ID");
		boolean forceNetwork = args.getBoolean("FORCE_NETWORK");
		
		LiveShowLoader loader = new LiveShowLoader(requireContext(), channelId);
		if (forceNetwork) {
			loader.freshCacheControl = CacheControl.FORCE_NETWORK;
		}
		
		getResources();
		// The args stay on the loader so onLoadFinished can read FORCE_NETWORK back from the delivered loader.
		loader.savedState = args;
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		LiveSegmentResult result = (LiveSegmentResult)data;
		LiveSegment model = (result != null ? result.segment : null);
		
		// Apply configured conditional/unconditional force load period
		LiveShowLoader segmentLoader = (LiveShowLoader)loader;
		// The period is chosen again on every delivery because useConditionalPeriod may differ
		// between results.
		int periodResId = (segmentLoader.hasValidators ?
			R.integer.fragment_live_segment_force_load_period_conditional :
			R.integer.fragment_live_segment_force_load_period_unconditional);
		int period = getResources().getInteger(periodResId);
		Duration forceLoadPeriod = Duration.ofMillis(period);
		// The refresh is rescheduled only when the period changes, so repeated deliveries do not
		// restart the schedule.
		if (!forceLoadPeriod.equals(segmentLoader.retryPolicy)) {
			segmentLoader.retryPolicy = forceLoadPeriod;
			segmentLoader.scheduleRefresh();
		}
		
		// Notify listener, if attached
		boolean changed = updateModel(model);
		if (listener != null) {
			listener.onModelLoaded(this, model);  // notify even if null
		}
		
		// Refresh content from model changes, if layout was previously created
		boolean forceNetwork = ((Bundle)segmentLoader.savedState).getBoolean("FORCE_NETWORK");
		if ((changed || forceNetwork) && getView() != null) {
			updateContent(true);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Clear model, and views if created
		updateModel(null);
		if (getView() != null) {
			updateContent(false);
		}
	}
	
	// endregion

	// region Context
	
	/** Returns the application channel. */
	public ChannelListParser.Channel getChannel() {
		// The "CHANNEL" entry is put by SegmentPagerAdapter.getItem for every page it creates.
		return (ChannelListParser.Channel)getArguments().getParcelable("CHANNEL");
	}
	
	/**
	 * Returns whether the current state of the channel displays segment information (show and name).
	 */
	public static boolean isSegmentInfoShown(LiveSegment model, int channelId) {
		// The model must not be null. Channel id 1 shows segment info even for segments without an
		// episode id.
		return (model.episodeId != null || channelId == 1);
	}
	
	/**
	 * Returns a new {@linkplain CharSequence character sequence} with the formatted title and artist, joined by a
	 * delimiter, and a set break token appended for set breaks.
	 */
	public static CharSequence buildTitleLine(Context context, LiveSegment model) {
		CharSequence separator =
			context.getText(R.string.delimiter_thin_space_en_dash_thin_space);

		// Extract sections of the description, perhaps formatted
		CharSequence title = (model.setBreak || !TextUtils.isEmpty(model.title)
			? TitleFormatter.formatTitle(context, model.title, model.setBreak, true) : null);
		CharSequence artist = (!TextUtils.isEmpty(model.artist) ? HtmlCompat.fromHtml(model.artist, 0) : null);
		
		// Bold title if available
		if (title != null && artist != null) {
			// The title is made bold only when an artist follows it. A lone title or a lone artist
			// stays plain.
			title = new SpannableString(title);
			((SpannableString)title).setSpan(boldStyle,
				0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Join non-empty sections
		CharSequence titleLine = AppHelpers.joinWithSeparatorVarargs(separator, title, artist);
		
		// Append 'set break' status token
		if (model.setBreak) {
			// If a set break has neither title nor artist, the title_set_break text goes in front
			// of the token so it is not shown alone.
			if (TextUtils.isEmpty(titleLine)) {
				titleLine = context.getText(R.string.title_set_break);
			}
			int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_token_dp);
			titleLine = new SpannableStringBuilder(titleLine).append(StatusToken.SET_BREAK.decorateLabel(context, margin, 0));
		}
		
		return titleLine;
	}
	
	// endregion

	// region Lifecycle
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Find views
		contentLayout = (ConstraintLayout)ViewCompat.requireViewById(view, R.id.content);
		backgroundView = ViewCompat.requireViewById(view, android.R.id.background);
		channelTitleView = (TextView)ViewCompat.requireViewById(view, R.id.channel_title);
		statusTokensLayout = (LinearLayout)ViewCompat.requireViewById(view, R.id.status_tokens);
		showNameView = (TextView)ViewCompat.requireViewById(view, R.id.show_name);
		segmentTitleView = (TextView)ViewCompat.requireViewById(view, R.id.segment_title_artist);
		
		// Restore visibilities from saved state
		if (savedInstanceState != null) {
			// Restored before any model is bound. Keys missing from the saved state hide the view.
			showNameView.setVisibility(savedInstanceState.getInt(VISIBILITY_SHOW_NAME, View.GONE));
			segmentTitleView.setVisibility(savedInstanceState.getInt(VISIBILITY_SEGMENT_TITLE_ARTIST, View.GONE));
			statusTokensLayout.setVisibility(savedInstanceState.getInt(VISIBILITY_STATUS_TOKENS, View.GONE));
		}
		
		// logo
		ImageView logoView = (ImageView)ViewCompat.requireViewById(view, R.id.logo);
		backgroundView.setOnCreateContextMenuListener(this);
		logoView.setOnCreateContextMenuListener(this);
		backgroundView.setOnClickListener(new ActionClickListener(this));
		backgroundView.setOnTouchListener(new TouchPointListener(this));
		// Captured before any updateContent call, which swaps between this drawable and none.
		defaultBackground = backgroundView.getBackground();
		logoView.setOnClickListener(new ForwardClickListener(this));
		
		// Image view tint target
		ChannelListParser.Channel channel = getChannel();
		logoHolder = new ImageViewTintTarget(logoView);
		// Every source except resource drawables is tinted, so resource images keep their own
		// colors.
		logoHolder.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
		
		// Logo and channel title
		loadLogo(null);
		channelTitleView.setText(AppHelpers.valueOrDefault(channel.title, getText(R.string.channel_unknown)));
		channelTitleView.requestLayout();

		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
	}
	
	/**
	 * Initializes the loader when shown, and starts or pauses marquee scrolling and logo animations.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Initialize the loader when shown, unless it is already started
		if (isVisibleToUser && getContext() != null) {
			// Same idle test as IdleLoaderPredicate: the loader is initialized only if absent or
			// not started.
			LoaderManager m = LoaderManager.getInstance(this);
			Loader loader = m.getLoader(0);
			if (loader == null || !loader.isStarted()) {
				// No FORCE_NETWORK entry is given, so this first load does not force the network.
				Bundle args = new Bundle(1);
				args.putInt("CHANNEL_ID", getChannel().channelId);
				m.initLoader(0, args, this);
			}
		}
		// This runs whether the page is shown or hidden, so hiding the page also stops the loader.
		refreshLoaderState();
		
		// Start or pause marquee scrolling
		Stream titleViews = Stream.of(new TextView[]{channelTitleView, showNameView, segmentTitleView})
			.withoutNulls();
		ObjFilter iterator = new ObjFilter<>(titleViews.iterator(), MarqueeFilter.instance);
		while (iterator.hasNext()) {
			((TextView)iterator.next()).setSelected(isVisibleToUser);
		}
		
		// Start or pause current playback indicator
		if (logoHolder != null) {
			Drawable currentPlayback = ((ImageView)logoHolder.getView()).getDrawable();
			// Only drawables that implement Animatable are started or stopped.
			Consumer<Animatable> action = (isVisibleToUser ? Animatable::start : Animatable::stop);
			Stream drawables = Stream.of(new Drawable[]{currentPlayback});
			drawables.flatMap(DrawableLayerMapper.instance)
				.select(Animatable.class)
				.forEach(action);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Use an initial model if given by the args fragment
		if (getArguments() != null) {
			// An absent INITIAL_MODEL gives null, which equals the initial model and leaves it
			// unchanged.
			updateModel((LiveSegment)getArguments().getParcelable("INITIAL_MODEL"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live_segment, container, false);
	}
	
	@Override
	public void onScreenStateChanged(boolean hidden) {
		refreshLoaderState();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save visibility based on model presentation
		outState.putAll(visibilityState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The loader's started state is re-evaluated on every start and stop.
		refreshLoaderState();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		refreshLoaderState();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Assumes onViewCreated has run and set logoHolder.
		ImageView logoView = (ImageView)logoHolder.getView();
		logoView.setOnClickListener(null);
		logoView.setOnCreateContextMenuListener(null);
		// With logoHolder null, loadLogo and setUserVisibleHint skip image work after the view is
		// gone.
		logoHolder = null;
		backgroundView.setOnCreateContextMenuListener(null);
		backgroundView.setOnClickListener(null);
		backgroundView.setOnTouchListener(null);
		backgroundView = null;
		defaultBackground = null;
		contentLayout = null;
		statusTokensLayout = null;
		showNameView = null;
		segmentTitleView = null;
		channelTitleView = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (LiveSegmentListener)Stream.of(new Object[]{getParentFragment(), getActivity()})
			.select(LiveSegmentListener.class).findFirst().orElse(null);
	}

	// endregion Lifecycle

	// region Menu
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Activity host = requireActivity();
		host.onCreateContextMenu(menu, v, menuInfo);
		
		MenuCompat.setGroupDividerEnabled(menu, true);
		
		host.getMenuInflater().inflate(R.menu.context_live_segment, menu);
		
		MenuItem menuItem;
		
		// Episode information
		boolean enabled = (model != null && model.episodeId != null && listener != null);
		menuItem = menu.findItem(R.id.live_segment_episode_information);
		menuItem.setEnabled(enabled);
		
		// Segment information
		enabled = (model != null && !TextUtils.isEmpty(model.title) && listener != null);
		menuItem = menu.findItem(R.id.live_segment_segment_information);
		menuItem.setEnabled(enabled);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!getUserVisibleHint()) {
			return false;
		}
		boolean consume = true;
		
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.live_segment_episode_information:
				openEpisodeInformation();
				break;
			case R.id.live_segment_segment_information:
				openSegmentInformation();
				break;
				
			case R.id.live_segment_segment_refresh:
				// Restart the loader, forcing a network load
				final LoaderManager m = LoaderManager.getInstance(this);
				Bundle args = new Bundle(1);
				args.putInt("CHANNEL_ID", getChannel().channelId);
				// FORCE_NETWORK makes onCreateLoader set the cache control and onLoadFinished rebind even when the model
				// is unchanged.
				args.putBoolean("FORCE_NETWORK", true);
				m.restartLoader(0, args, this);
				break;
			
			default:
				consume = false;
				break;
		}
		
		return consume;
	}
	
	public final boolean openEpisodeInformation() {
		if (listener != null && model != null && model.episodeId != null) {
			// touchPoint is null until a touch position has been recorded.
			listener.onEpisodeInfoRequested(this, touchPoint, model.episodeId);
			return true;
		}
		
		return false;
	}
	
	public final boolean openSegmentInformation() {
		if (listener != null && model != null && !TextUtils.isEmpty(model.title)) {
			listener.onSegmentInfoRequested(model);
			return true;
		}
		
		return false;
	}
	
	// endregion Menu

	// region Types
	
	public interface LiveSegmentListener {
		/** Called when the loader has delivered the segment for the fragment, {@code null} if none. */
		void onModelLoaded(LiveSegmentFragment fragment, LiveSegment segment);
		
		/** Called when episode information has been requested for the displayed segment. */
		void onEpisodeInfoRequested(LiveSegmentFragment fragment, PointF rawTouchPoint, int episodeId);
		
		/** Called when segment information has been requested on the displayed segment. */
		void onSegmentInfoRequested(LiveSegment segment);
	}
	
	// endregion
}

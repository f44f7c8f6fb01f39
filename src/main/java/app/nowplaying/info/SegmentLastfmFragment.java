/*
 * Fills a details pane for one played segment from two sources: the fragment's argument bundle
 * (title, artist, album, show, dates, offsets, label, comments) and an optional Last.fm TrackInfo
 * taken from a DetailsSource on the parent fragment or the activity. The lifecycle callbacks bind
 * views and clone a base ConstraintSet. populateDetails then fills each row through setRow,
 * setChipRow, setNumericRow and setDateRow, and starts the artwork load through loadImage and
 * getImageUri. The artwork toggles between a collapsed and an expanded layout, and that choice
 * survives recreation through the saved state. A dismissible login notice follows a shared
 * preference and the session state, and is refreshed by a listener that is registered only between
 * onStart and onStop.
 */
package app.nowplaying.info;

import com.bumptech.glide.Priority;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.load.engine.GlideException;
import com.einzelcode.woofmoo.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.json.LastFmUtil;
import app.json.TrackInfo;
import app.dialog2.HomePagesLoader;
import app.image2.ImageRequestBuilder;
import app.image.target.DrawableTarget;
import app.image.target.ImageViewTintTarget;
import app.metadata.WfmuMetadataEntry;
import app.util.AppHelpers;
import app.util2.DurationFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ViewUtils;
import util.ArrayUtils;
import androidx.appcompat.content.res.AppCompatResources;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import com.bumptech.glide.request.RequestListener;
import com.annimon.stream.iterator.LazyIterator;
import com.bumptech.glide.load.DataSource;
import androidx.core.view.MenuCompat;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjMap;
import androidx.preference.PreferenceManager;
import links.LinkSpan;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import ui.statustoken.StatusToken;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import androidx.core.view.ViewCompat;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Detail page for one segment. It must be attached to a parent fragment or activity that
 * implements DetailsSource if Last.fm data is wanted; without one, only the argument bundle is
 * shown.
 */
public final class SegmentLastfmFragment
	extends HomePagesLoader
	implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Shared by every date row. The zone is read once when the class loads, so the formatters keep
	 * the zone that was current at that moment.
	 */
	public static final DateTimeFormatter dateFormat =
		DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withZone(ZoneId.systemDefault());
	public static final DateTimeFormatter timeFormat =
		DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault());
	/**
	 * Supplies the Last.fm lookup result. getDetails may return null while nothing has been
	 * loaded, and every caller here checks for that.
	 */
	public interface DetailsSource {
		TrackInfo getDetails();
	}
	public NestedScrollView scrollView;
	public ConstraintLayout containerLayout;
	public ConstraintLayout noticeLayout;
	public TextView valueView;
	public ImageViewTintTarget imageHolder;
	/**
	 * Set in onCreate but not read by the code shown.
	 */
	public boolean savedStateRestored;
	/**
	 * True when the artwork is shown full-width. It is saved under imageExpandedKey and also sets
	 * the load priority in loadImage.
	 */
	public boolean imageExpanded;
	/**
	 * Bundle key built in the static block from the fully qualified class name.
	 */
	public static final String imageExpandedKey;
	/**
	 * Shared-preference key built in the static block from the simple class name. onStart and
	 * onSharedPreferenceChanged react only to this key.
	 */
	public static final String noticeDismissedKey;
	/**
	 * Snapshot of the inflated layout's constraints. It is the collapsed state that setExpanded
	 * returns to and the starting point for each expanded set.
	 */
	public ConstraintSet baseConstraints;
	public DetailsSource dataSource;
	/**
	 * Obtained through getPreferences in onCreate. When it is null, the notice check falls back to
	 * LastFmUtil.isLoggedIn instead of a session lookup in these preferences.
	 */
	public @Nullable SharedPreferences preferences;

	static {
		// Each key is made by joining, with ".", a class name and a fixed suffix run through the
		// mapping function. The notice key uses the simple name and the image key uses the full
		// name, so the two keys live in different namespaces.
		Stream noticeKeyHead = Stream.of(new String[] { SegmentLastfmFragment.class.getSimpleName() });
		Stream noticeKeyTail = Stream.of(new String[] { "_login_notice_dismissed" });
		noticeDismissedKey = TextUtils.join(".", Stream.concat(noticeKeyHead,
			noticeKeyTail.map(UpperCaseFunction.INSTANCE)).
			toArray(StringArrayFactory.INSTANCE));
		Stream expandedKeyHead = Stream.of(new String[] { SegmentLastfmFragment.class.getName() });
		Stream expandedKeyTail = Stream.of(new String[] { "IMAGE_EXPANDED" });
		imageExpandedKey = TextUtils.join(".", Stream.concat(expandedKeyHead,
			expandedKeyTail.map(UpperCaseTextFunction.INSTANCE)).
			toArray(TextArrayFactory.INSTANCE));
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		return layoutInflater.inflate(R.layout.fragment_segment_lastfm, viewGroup, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// requireViewById throws if the layout lacks an id, so a missing view fails here and not
		// later in populateDetails.
		scrollView = (NestedScrollView) ViewCompat.requireViewById(view, R.id.scroll);
		containerLayout = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.container);
		noticeLayout = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.notice);
		valueView = (TextView) ViewCompat.requireViewById(containerLayout, R.id.value);
		@SuppressWarnings("unused") ColorStateList defaultTintList = scrollView.getBackgroundTintList();
		ImageView imageHolderView = (ImageView) ViewCompat.requireViewById(view, R.id.image);
		imageHolder = new ImageViewTintTarget(imageHolderView);
		// Registers this fragment for the image's context menu; onCreateContextMenu recognises the
		// image by comparing against imageHolder's view.
		imageHolderView.setOnCreateContextMenuListener(this);
		imageHolderView.setOnClickListener(new ExpandClickListener(this));
		TextView poweredByView = (TextView) ViewCompat.requireViewById(view, R.id.powered_by);
		poweredByView.setText(AppHelpers.linkifyUrls(poweredByView.getText()));
		poweredByView.setMovementMethod(LinkMovementMethod.getInstance());
		// The clone must be taken before setExpanded runs, because setExpanded copies or applies
		// baseConstraints and would fail on null.
		baseConstraints = new ConstraintSet();
		baseConstraints.clone(containerLayout);
		// Restores the expanded layout chosen in onCreate, from saved state or the portrait
		// default.
		if (imageExpanded)
			setExpanded(true);
		// Fills the page only when it is already the visible page; otherwise
		// onUserVisibleHintChanged fills it when it becomes visible.
		if (getUserVisibleHint() && getView() != null) {
			populateDetails();
			if (scrollView != null)
				ViewUtils.nudgeScrollBars(scrollView);
		}
	}

	@Override
	public void onUserVisibleHintChanged(boolean isVisibleToUser) {
		// A view check is needed because the hint can change before onViewCreated or after
		// onDestroyView, when the view fields are null.
		if (isVisibleToUser && getView() != null) {
			populateDetails();
			if (scrollView != null)
				ViewUtils.nudgeScrollBars(scrollView);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without saved state, the page starts expanded only in portrait and only when some
		// artwork URI exists. getImageUri can reach dataSource here because onAttach runs before
		// onCreate.
		savedStateRestored = savedInstanceState != null;
		if (savedInstanceState != null) {
			imageExpanded = savedInstanceState.getBoolean(imageExpandedKey);
		} else {
			imageExpanded =
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
				getImageUri() != null;
		}
		preferences = getPreferences();
		// This fragment adds no options-menu items.
		setHasOptionsMenu(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the expanded flag is saved; every other value is rebuilt from the arguments and the
		// data source.
		outState.putBoolean(imageExpandedKey, imageExpanded);
	}

	@Override
	public void onStart() {
		super.onStart();
		Context context = requireContext();
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(context);
		// Registration is paired with the unregister in onStop, so notice updates happen only
		// while the fragment is started.
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Replays the current value of the notice key through the change handler, so the notice
		// matches the stored state at start without waiting for a change.
		Stream.of(new String[] { noticeDismissedKey }).forEach((key) -> {
			onSharedPreferenceChanged(preferences, (String) key);
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		Context context = requireContext();
		SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(context);
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the notice and drops its close listener before noticeLayout is cleared; showNotice
		// dereferences noticeLayout, so this order matters.
		showNotice(false);
		ImageView imageHolderView = (ImageView) imageHolder.getView();
		// A null imageHolder makes any later loadImage call return early. The load listener's null
		// checks on valueView cover a result that arrives after this.
		imageHolder = null;
		imageHolderView.setOnCreateContextMenuListener(null);
		imageHolderView.setOnClickListener(null);
		scrollView = null;
		containerLayout = null;
		noticeLayout = null;
		valueView = null;
		baseConstraints = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach because onAttach picks a new source on every attach.
		dataSource = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		preferences = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		Activity attached = requireActivity();
		// The activity adds its own items first. When the view is the artwork, this fragment's
		// menu is inflated after them, and every item in the menu, including any the activity
		// added, is handed to the setter built around CopyImageUriListener.
		attached.onCreateContextMenu(menu, view, info);
		MenuCompat.setGroupDividerEnabled(menu, true);
		MenuInflater inflater = attached.getMenuInflater();
		if (view == imageHolder.getView()) {
			inflater.inflate(R.menu.context_segment_lastfm, menu);
			CopyImageUriListener listener = new CopyImageUriListener(this);
			IntStream menuItemIndices = IntStream.range(0, menu.size());
			IntFunction itemAt = (index) -> menu.getItem(index);
			Iterator menuItemIter = new IntMapToObj<>(menuItemIndices.iterator(), itemAt);
			Consumer setMenuListener = new MenuListenerSetter(listener);
			while (menuItemIter.hasNext())
				setMenuListener.accept(menuItemIter.next());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Context context = requireContext();
		if (noticeDismissedKey.equals(key)) {
			// The notice shows only when the user has not dismissed it and no session is found.
			// For example, dismissed=false and logged in gives show=false, while dismissed=false
			// and logged out gives show=true.
			boolean show = !sharedPreferences.getBoolean(noticeDismissedKey, false);
			if (show) {
				SharedPreferences preferences = this.preferences;
				boolean loggedIn =
					preferences == null ?
						LastFmUtil.isLoggedIn(context) :
						LastFmUtil.hasSession(context, preferences);
				show = !loggedIn;
			}
			showNotice(show);
		}
	}

	/**
	 * Switches between the stored base constraints and an expanded copy of them. Each expanded
	 * call clones baseConstraints again, so repeated toggling never builds on earlier edits.
	 */
	public final void setExpanded(boolean expanded) {
		// Constraint sides: 3 top, 4 bottom, 6 start, 7 end; 0 is the parent
		ConstraintSet constraints;
		if (expanded) {
			constraints = new ConstraintSet();
			constraints.clone(baseConstraints);
			int imageId = ((ImageView) imageHolder.getView()).getId();
			// Width 0 means match constraints; with a percent width of 1, the image spans the
			// whole parent from start to end and sits at the top.
			constraints.constrainWidth(imageId, 0);
			constraints.constrainPercentWidth(imageId, 1f);
			constraints.connect(imageId, 6, 0, 6);
			constraints.connect(imageId, 7, 0, 7);
			constraints.connect(imageId, 3, 0, 3);
			// The header drops under the image, gains the normal top margin, and stretches to the
			// end guideline.
			constraints.setMargin(R.id.header, 7, 0);
			constraints.setMargin(R.id.header, 3,
				getResources().getDimensionPixelOffset(R.dimen.margin_normal));
			constraints.connect(R.id.header, 7,
				R.id.guideline_end, 7);
			constraints.connect(R.id.header, 3,
				imageId, 4);
			constraints.setMargin(R.id.value, 7, 0);
			constraints.setMargin(R.id.value, 4, 0);
			constraints.connect(R.id.value, 7,
				R.id.guideline_end, 7);
			// With the image above the header, the top divider is hidden and the properties block
			// hangs from the top barrier.
			constraints.setVisibility(R.id.divider_top, View.GONE);
			constraints.connect(R.id.properties, 3,
				R.id.barrier_top, 4);
		} else {
			constraints = baseConstraints;
		}
		constraints.applyTo(containerLayout);
		// Collapsed shows at most two lines of the title value; expanded shows all of it. The
		// image-load callbacks apply the same rule.
		valueView.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
	}

	/**
	 * Rebuilds every row from the arguments, using TrackInfo as a fallback and as the source of
	 * links. Each section divider is shown only when a row in its group is visible, so this must
	 * run after the view exists and after the fields are bound in onViewCreated.
	 */
	public final void populateDetails() {
		View view = getView();
		TrackInfo details = dataSource == null ? null : dataSource.getDetails();
		CharSequence unknownText = getText(android.R.string.unknownName);
		MovementMethod linkMovementMethod = LinkMovementMethod.getInstance();
		IntFunction findView = (id) -> ViewCompat.requireViewById(view, id);
		// The title, artist, album and wiki rows get link movement so that LinkSpan and linkified
		// URLs in their values can be tapped. Each row is mapped to its TextView through
		// ValueTextViewFinder.
		IntStream linkViewIds =
			IntStream.of(containerLayout.getId(), R.id.artist, R.id.album, R.id.lastfm_wiki_content);
		ObjMap linkViews = new ObjMap<>(
			new IntMapToObj<>(linkViewIds.iterator(), findView), ValueTextViewFinder.INSTANCE);
		while (linkViews.hasNext())
			((TextView) linkViews.next()).setMovementMethod(linkMovementMethod);
		Bundle arguments = getArguments();
		boolean set = arguments.getBoolean("SET_BREAK", false);
		CharSequence segmentText = WfmuMetadataEntry.formatTitle(requireContext(),
			AppHelpers.toStringOrNull(arguments.getCharSequence("SEGMENT_TITLE")), set, true);
		// Status tokens are sorted in enum order and turned into spans by ContextBindFunction,
		// then appended after the title with a null separator.
		EnumSet<StatusToken> tokenSet = EnumSet.noneOf(StatusToken.class);
		if (set)
			tokenSet.add(StatusToken.SET_BREAK);
		if (arguments.getBoolean("NEW", false))
			tokenSet.add(StatusToken.NEW_TEXT);
		if (!tokenSet.isEmpty()) {
			Context context = requireContext();
			int padding = getResources().getDimensionPixelSize(R.dimen.margin_token_dp);
			Stream titleStream = Stream.of(new CharSequence[] { segmentText });
			Stream tokenStream = Stream.of(tokenSet).sorted();
			ContextBindFunction tokenSpanFunction = new ContextBindFunction(context, padding);
			segmentText = AppHelpers.joinWithSeparator(null, (List) Stream.concat(titleStream,
				tokenStream.map(tokenSpanFunction)).
				collect(Collectors.toList()));
		}
		CharSequence artistString = arguments.getCharSequence("ARTIST");
		CharSequence albumString = arguments.getCharSequence("ALBUM");
		// The album falls back to the Last.fm album title only when the argument is empty.
		if (TextUtils.isEmpty(albumString)) {
			TrackInfo albumSummary = dataSource == null ? null : dataSource.getDetails();
			if (albumSummary != null)
				albumString = albumSummary.albumTitle;
		}
		// The title is always enabled and links to the Last.fm track page when details exist.
		setRow(R.string.header_title, segmentText, details == null ? null : details.trackUri, true,
			containerLayout.getId());
		// An empty artist still shows a row with the platform's unknown-name text, but disabled
		// and without a link.
		setRow(R.string.header_artist, AppHelpers.coalesce(artistString, unknownText),
			details != null && !TextUtils.isEmpty(artistString) ? details.artistUri : null,
			!TextUtils.isEmpty(artistString), R.id.artist);
		// The album links to Last.fm only when both the artist and the album match the lookup,
		// ignoring case. This stops a link to a different release from being attached to this
		// segment's album.
		setRow(R.string.header_album, albumString,
			details != null && albumString != null && artistString != null &&
			AppHelpers.stringsMatchIgnoreCase(artistString.toString(), details.albumArtist) &&
			AppHelpers.stringsMatchIgnoreCase(albumString.toString(), details.albumTitle) ? details.albumUri : null,
			true, R.id.album);

		loadImage();

		CharSequence showSubtitle = arguments.getCharSequence("SHOW_SUBTITLE");
		if (!TextUtils.isEmpty(showSubtitle)) {
			// Wraps the subtitle so a secondary-text colour span can cover it, from index 0 to its
			// length.
			Spannable subtitleSpannable = SpannableString.valueOf(showSubtitle);
			showSubtitle = subtitleSpannable;
			int showSubtitleLength = subtitleSpannable.length();
			final ForegroundColorSpan secondarySpan;
			{
				TypedArray attrsArray =
					requireContext().obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
				try {
					if (attrsArray.hasValue(0)) {
						secondarySpan =
							new ForegroundColorSpan(attrsArray.getColor(0, Color.WHITE));
					} else {
						secondarySpan = null;
					}
				} finally {
					attrsArray.recycle();
				}
			}
			Stream spanStream = Stream.of(new ForegroundColorSpan[] { secondarySpan });
			while (spanStream.iterator().hasNext()) {
				subtitleSpannable.setSpan(spanStream.iterator().next(), 0, showSubtitleLength,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		// Joins the show title and subtitle with the en-space, em-dash, en-space delimiter after
		// dropping empty parts. If both parts are empty, emptyToNull gives null and setRow hides
		// the source row.
		CharSequence boundSegmentSourceText =
			AppHelpers.emptyToNull(
				AppHelpers.joinWithSeparator(getText(R.string.delimiter_en_space_em_dash_en_space),
					Stream.of(new CharSequence[] { arguments.getCharSequence("SHOW_TITLE"), showSubtitle }).
						filterNot(TextUtils::isEmpty).
						collect(Collectors.toUnmodifiableList())));
		setRow(R.string.header_source, boundSegmentSourceText, null, true, R.id.source);

		Instant datePublished = (Instant) arguments.getSerializable("SHOW_DATE_PUBLISHED");
		// The date row's container is hidden when there is no publish date. Otherwise its two
		// cells get the long localized date and the short time.
		ViewCompat.requireViewById(view, R.id.show_date_published).
			setVisibility(datePublished == null ? View.GONE : View.VISIBLE);
		if (datePublished != null) {
			setDateRow(R.string.title_archived, datePublished, dateFormat,
				R.id.show_date_published, R.id.first);
			setDateRow(R.string.title_time, datePublished, timeFormat,
				R.id.show_date_published, R.id.second);
		}
		// The divider after the source group is shown when the source row or the publish-date row
		// is VISIBLE.
		View dividerSourceView = ViewCompat.requireViewById(view, R.id.divider_source);
		Iterator sourceViews = new IntMapToObj<>(
			IntStream.of(R.id.source, R.id.show_date_published).iterator(), findView);
		boolean anySourceVisible = false;
		while (sourceViews.hasNext()) {
			if (((View) sourceViews.next()).getVisibility() == View.VISIBLE) {
				anySourceVisible = true;
				break;
			}
		}
		dividerSourceView.setVisibility(anySourceVisible ? View.VISIBLE : View.GONE);

		// A missing offset still shows as a disabled row with the unknown text, through
		// setNumericRow.
		Duration startOffset = (Duration) arguments.getSerializable("START_OFFSET");
		setNumericRow(R.string.header_start_offset, startOffset, DurationFormat.DurationStyle.NUMERIC,
			R.id.start_offset_and_duration, R.id.first);
		Duration duration = (Duration) arguments.getSerializable("DURATION");
		// The duration falls back to the Last.fm duration when the argument is missing.
		if (duration == null) {
			TrackInfo durationSummary = dataSource == null ? null : dataSource.getDetails();
			if (durationSummary != null)
				duration = durationSummary.duration;
		}
		setNumericRow(R.string.header_duration, duration, DurationFormat.DurationStyle.NUMERIC,
			R.id.start_offset_and_duration, R.id.second);

		Instant datePlayed = (Instant) arguments.getSerializable("DATE_PLAYED");
		ViewCompat.requireViewById(view, R.id.date_played).
			setVisibility(datePlayed == null ? View.GONE : View.VISIBLE);
		if (datePlayed != null) {
			setDateRow(R.string.title_date_first_played, datePlayed, dateFormat,
				R.id.date_played, R.id.first);
			setDateRow(R.string.title_time, datePlayed, timeFormat,
				R.id.date_played, R.id.second);
		}
		View dividerStartView = ViewCompat.requireViewById(view, R.id.divider_start);
		Iterator startViews = new IntMapToObj<>(
			IntStream.of(R.id.start_offset_and_duration, R.id.date_played).iterator(), findView);
		boolean anyStartVisible = false;
		while (startViews.hasNext()) {
			if (((View) startViews.next()).getVisibility() == View.VISIBLE) {
				anyStartVisible = true;
				break;
			}
		}
		dividerStartView.setVisibility(anyStartVisible ? View.VISIBLE : View.GONE);

		// The year is looked up twice; a missing YEAR leaves yearText null, and setRow then hides
		// the year row.
		String yearText =
			AppHelpers.getBundleInteger(arguments, "YEAR") == null ?
				null :
				Integer.toString(AppHelpers.getBundleInteger(arguments, "YEAR"));
		Set<CharSequence> labelSet =
			TextUtils.isEmpty(arguments.getCharSequence("LABEL")) ?
				Collections.emptySet() :
				Collections.singleton(arguments.getCharSequence("LABEL"));
		// Only CharSequence tags are kept by select, and the result becomes a set, so duplicate
		// tags appear once.
		Set<?> lastfmTagSet =
			details == null ?
				Collections.emptySet() :
				details.tags;
		setRow(R.string.header_year, yearText, null, true, R.id.year);
		setChipRow(R.string.header_labels, labelSet, R.id.labels);
		setRow(R.string.header_comments, arguments.getCharSequence("COMMENTS"),
			null, true, R.id.comments);
		setChipRow(R.string.header_tags,
			(Collection) Stream.of(lastfmTagSet).select(CharSequence.class).collect(Collectors.toSet()),
			R.id.lastfm_tags);
		setRow(R.string.header_summary, details == null ? null : details.summary,
			null, true, R.id.lastfm_wiki_content);
		View dividerYearView = ViewCompat.requireViewById(view, R.id.divider_year);
		Iterator yearViews = new IntMapToObj<>(
			IntStream.of(R.id.year, R.id.labels, R.id.comments, R.id.lastfm_tags,
				R.id.lastfm_wiki_content).iterator(), findView);
		boolean anyYearShown = false;
		while (yearViews.hasNext()) {
			// This group tests for not GONE rather than VISIBLE, so an INVISIBLE row also keeps
			// its divider.
			if (((View) yearViews.next()).getVisibility() != View.GONE) {
				anyYearShown = true;
				break;
			}
		}
		dividerYearView.setVisibility(anyYearShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides the Last.fm login notice. The close button gets its listener only while the
	 * notice is shown. The message text comes from a resource whose annotations mark the login
	 * action.
	 */
	public final void showNotice(boolean show) {
		noticeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		ImageButton closeButton = (ImageButton) ViewCompat.requireViewById(noticeLayout, android.R.id.closeButton);
		closeButton.setOnClickListener(show ? new PreferenceClickListener(this) : null);
		if (show) {
			ViewCompat.requireViewById(noticeLayout, android.R.id.icon).setVisibility(View.GONE);
			SpannableString content = new SpannableString(
				getText(R.string.preference_integration_lastfm_session_key_summary_disconnected));
			// The first Annotation that passes both the action and login predicates, if any, is
			// handed to SessionSpanSetter along with the text. With no match, the text is shown
			// without that span.
			Stream annotations =
				Stream.of((Annotation[]) content.getSpans(0, content.length(), Annotation.class));
			ObjFilter actionAnnotations =
				new ObjFilter<>(annotations.iterator(), ActionAnnotationPredicate.INSTANCE);
			Iterator loginAnnotations =
				new ObjFilter<>(actionAnnotations, LoginAnnotationPredicate.INSTANCE);
			Optional loginAnnotation;
			if (loginAnnotations.hasNext())
				loginAnnotation = Optional.of(loginAnnotations.next());
			else
				loginAnnotation = Optional.empty();
			SessionSpanSetter loginSpanApplier = new SessionSpanSetter(this, content);
			Object annotation = loginAnnotation.orElse(null);
			if (annotation != null)
				loginSpanApplier.accept(annotation);
			TextView messageText = (TextView) ViewCompat.requireViewById(noticeLayout, android.R.id.text1);
			messageText.setText(content);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object target = getActivity();
		// The first of getParentFragment() and getActivity() that implements DetailsSource wins. If neither does, there is no
		// source.
		dataSource = (DetailsSource) Stream.of(new Object[] { getParentFragment(), target }).
			select(DetailsSource.class).findFirst().orElse(null);
	}

	/**
	 * A null duration shows the unknown text as a disabled row; the row stays visible because that
	 * text is not empty.
	 */
	public final void setNumericRow(int labelResId, Duration value, DurationFormat.DurationStyle style,
		@Nullable int... aggregateIdArray)
	{
		boolean emptyText = value == null;
		CharSequence text = emptyText ? getText(android.R.string.unknownName) :
			ArrayUtils.formatDuration(64, value, style, requireContext());
		setRow(labelResId, text, null, !emptyText, aggregateIdArray);
	}

	/**
	 * A date row is always enabled. The return value is the one from setRow, which is true here
	 * unless the format gives empty text.
	 */
	public final boolean setDateRow(int labelResId, Instant date,
		DateTimeFormatter dateFormat, @Nullable int... aggregateIdArray)
	{
		CharSequence formattedDate = dateFormat.format(date);
		return setRow(labelResId, formattedDate, null, true, aggregateIdArray);
	}

	/**
	 * Finds the row container through the id path, hides it when the value is empty, and otherwise
	 * sets the label and value. It returns whether the row is shown. An empty value leaves the old
	 * text in place but hidden.
	 */
	public final boolean setRow(int labelResId, CharSequence value, Uri uri, boolean show,
		@Nullable int... aggregateIdArray)
	{
		ViewGroup aggregateView = (ViewGroup) ViewUtils.findDescendant(getView(), aggregateIdArray);
		boolean emptyText = TextUtils.isEmpty(value);
		aggregateView.setVisibility(emptyText ? View.GONE : View.VISIBLE);
		if (!emptyText && uri != null) {
			Context context = requireContext();
			Drawable iconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_launch_black_24dp);
			if (iconDrawable != null) {
				TextView valueView = (TextView) ViewCompat.requireViewById(aggregateView, R.id.value);
				// The launch icon is sized to three quarters of the line height. For example, a
				// line height of 32 px gives a 24 px square.
				int npxIconSize = (int) (valueView.getLineHeight() * 6f / 8f);
				iconDrawable.setBounds(0, 0, npxIconSize, npxIconSize);
				TypedArray attrsArray =
					context.obtainStyledAttributes(new int[] { android.R.attr.textColorLink });
				try {
					ColorStateList tintList = attrsArray.getColorStateList(0);
					iconDrawable.mutate().setTintList(tintList);
				} finally {
					attrsArray.recycle();
				}
				// Three six-per-em spaces are appended. The link span covers the text and the
				// spaces, and the icon replaces the last space, so tapping either the text or the
				// icon opens the URI.
				SpannableStringBuilder builder =
					new SpannableStringBuilder(value).append("\u2006\u2006\u2006");
				value = builder;
				int offset0 = builder.length();
				LinkSpan uriSpan = new LinkSpan(uri, false, false, null);
				builder.setSpan(uriSpan, 0, offset0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ImageSpan iconSpan = new ImageSpan(iconDrawable, uri.toString(), ImageSpan.ALIGN_BOTTOM);
				builder.setSpan(iconSpan, offset0 - 1, offset0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (!emptyText) {
			// A label resource of 0 gives a null label, which setTextRow uses to hide the header.
			CharSequence label = labelResId == 0 ? null : aggregateView.getContext().getText(labelResId);
			setTextRow(aggregateView, label, value, show);
		}
		return !emptyText;
	}

	/**
	 * Hides the row when the collection is empty; otherwise the chips are rebuilt by setChips.
	 */
	public final boolean setChipRow(int labelResId, Collection<CharSequence> values,
		@Nullable int... aggregateIdArray)
	{
		ViewGroup aggregateView = (ViewGroup) ViewUtils.findDescendant(getView(), aggregateIdArray);
		boolean emptyText = values.isEmpty();
		aggregateView.setVisibility(emptyText ? View.GONE : View.VISIBLE);
		if (!emptyText)
			setChips(aggregateView, labelResId, values);
		return !emptyText;
	}

	/**
	 * Clears the group and adds one chip per non-empty value, in iteration order. The header text
	 * is set only when labelResId is not 0.
	 */
	public static void setChips(ViewGroup aggregateView, int labelResId, Iterable<CharSequence> values) {
		if (labelResId != 0) {
			TextView labelView = (TextView) ViewCompat.requireViewById(aggregateView, R.id.header);
			labelView.setText(labelResId);
		}
		ChipGroup chipGroup = (ChipGroup) ViewCompat.requireViewById(aggregateView, R.id.value);
		chipGroup.removeAllViews();
		Context context = chipGroup.getContext();
		ChipGroup.LayoutParams layoutParams =
			new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Objects.requireNonNull(values);
		LazyIterator valueIter = new LazyIterator<>(values);
		Predicate<CharSequence> isEmpty = TextUtils::isEmpty;
		Predicate isNotEmpty = Predicate.Util.negate(isEmpty);
		ObjFilter nonEmptyValues = new ObjFilter<>(valueIter, isNotEmpty);
		ObjMap chips = new ObjMap<>(nonEmptyValues, new ChipFactory(context));
		while (chips.hasNext())
			chipGroup.addView((Chip) chips.next(), layoutParams);
	}

	/**
	 * The header view is optional in a row layout and is shown only when labelText is not null.
	 * The value view is required.
	 */
	public static void setTextRow(ViewGroup aggregateView, @Nullable CharSequence labelText,
		CharSequence valueText, boolean enabled)
	{
		TextView labelView = aggregateView.findViewById(R.id.header);
		if (labelView != null) {
			labelView.setVisibility(labelText == null ? View.GONE : View.VISIBLE);
			if (labelText != null)
				labelView.setText(labelText);
		}
		TextView valueView = (TextView) ViewCompat.requireViewById(aggregateView, R.id.value);
		valueView.setEnabled(enabled);
		// URLs in the value are linkified, and a spannable buffer keeps spans such as the link
		// icon intact.
		valueText = AppHelpers.linkifyUrlsWithOptions(valueText, false, true, null);
		valueView.setText(valueText, TextView.BufferType.SPANNABLE);
	}

	/**
	 * An explicit IMAGE_URI argument wins. Otherwise the first non-null Last.fm image is taken in
	 * the order extralarge, large, medium, small. For example, a map with only medium and small
	 * gives medium. The result is null when neither source has one.
	 */
	public final Uri getImageUri() {
		Bundle arguments = getArguments();
		Uri uri = (Uri) arguments.getParcelable("IMAGE_URI");
		if (uri == null) {
			TrackInfo details = dataSource == null ? null : dataSource.getDetails();
			if (details != null) {
				Stream sizes = Stream.of(new String[] { "extralarge", "large", "medium", "small" });
				Function imageForSize = details.images::get;
				ObjMap sizeImages = new ObjMap<>(sizes.iterator(), imageForSize);
				Predicate nonNull = Predicate.Util.notNull();
				uri = (Uri) Stream.of(new ObjFilter<>(sizeImages, nonNull)).
					findFirst().orElse(null);
			}
		}
		return uri;
	}

	/**
	 * Returns null when there is no view. Otherwise it refreshes the artwork's click, tint and
	 * visibility, then starts a load into imageHolder and returns it.
	 */
	public final ImageViewTintTarget loadImage() {
		if (imageHolder == null)
			return null;
		Uri imageUri = getImageUri();
		ImageView imageHolderView = (ImageView) imageHolder.getView();
		// This replaces the listener set in onViewCreated. Without artwork, tapping does nothing.
		View.OnClickListener expandClickListener = imageUri == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageExpanded = !imageExpanded;
				setExpanded(imageExpanded);
			}
		};
		ColorStateList tintList;
		if (imageUri == null) {
			tintList = null;
		} else {
			TypedArray attrsArray =
				requireContext().obtainStyledAttributes(new int[] { android.R.attr.colorForeground });
			try {
				tintList = attrsArray.getColorStateList(0);
			} finally {
				attrsArray.recycle();
			}
		}
		// The artwork is tinted with the foreground colour only when a URI exists.
		imageHolderView.setOnClickListener(expandClickListener);
		imageHolderView.setImageTintList(tintList);
		imageHolderView.setVisibility(imageUri == null ? View.GONE : View.VISIBLE);
		ImageRequestBuilder requestBuilder =
			AppHelpers.getGlideRequestManagerForFragment(this).
				loadUri(imageUri).
				useCache().
				diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
				priority(imageExpanded ? Priority.NORMAL : Priority.LOW);
		// Both callbacks return false, so the target still gets the result. The field checks cover
		// a result that arrives after onDestroyView has cleared the views.
		requestBuilder.listener(new RequestListener() {
			private View imageViewOf(Target<Drawable> target) {
				return
					target instanceof CustomViewTarget ? ((CustomViewTarget)target).getView() :
					target instanceof ViewTarget ? ((ViewTarget)target).getView() :
					null;
			}
			@Override
			public boolean onResourceReady(Object resource, Object model,
				Target target, DataSource loadState, boolean lastOfEvent)
			{
				Drawable imageDrawable = (Drawable) resource;
				if (valueView != null)
					valueView.setMaxLines(imageExpanded ? Integer.MAX_VALUE : 2);
				View imageView = imageViewOf(target);
				if (imageView != null)
					imageView.setVisibility(View.VISIBLE);
				return false;
			}
			@Override
			public boolean onLoadFailed(GlideException e, Object model,
				Target target, boolean lastOfEvent)
			{
				// When the load fails, the image is hidden, so the title is allowed to use all its
				// lines.
				if (valueView != null)
					valueView.setMaxLines(Integer.MAX_VALUE);
				View imageView = imageViewOf(target);
				if (imageView != null)
					imageView.setVisibility(View.GONE);
				return false;
			}
		});
		// The drawable already shown is copied into a new bitmap and used as the placeholder. This
		// keeps the old image on screen while the new one loads. A bitmap without a config is
		// copied as ARGB_8888.
		Drawable holderDrawable = imageHolder.getCurrentDrawable();
		Bitmap placeholderBitmap =
			holderDrawable instanceof BitmapDrawable ?
			((BitmapDrawable)holderDrawable).getBitmap() : null;
		if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
			@Nullable
			Bitmap.Config config = placeholderBitmap.getConfig();
			if (config == null)
				config = Bitmap.Config.ARGB_8888;
			placeholderBitmap = placeholderBitmap.copy(config, false);
			if (placeholderBitmap != null) {
				BitmapDrawable placeholderDrawable =
					new BitmapDrawable(getResources(), placeholderBitmap);
				requestBuilder = requestBuilder.placeholder(placeholderDrawable);
			}
		}
		// With no placeholder copy, every drawable state except RESOURCE is tinted; with a copy,
		// nothing is tinted, so the old picture keeps its colours.
		imageHolder.tintStates =
			placeholderBitmap == null ?
				EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE)) :
				EnumSet.noneOf(DrawableTarget.DrawableState.class);
		// The error drawable is set only when there is a URI to load.
		if (imageUri != null) {
			requestBuilder = requestBuilder.error(
				R.drawable.ic_ext_mdi_image_frame_filled_square_24dp);
		}
		requestBuilder.into(imageHolder);
		return imageHolder;
	}

}

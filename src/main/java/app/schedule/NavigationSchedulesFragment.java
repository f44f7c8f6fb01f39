/*
 * Shows one schedule page per channel in a tabbed pager and connects those pages to playback,
 * search and dialogs. Loader 0 (a ChannelListParser) fetches the channel list, which
 * onLoadFinished passes through SortChannelsDialog.loadSortedChannels and stores in tabsAdapter.
 * notifyDataSetChanged then reaches adapterObserver, which attaches the adapter to the pager and
 * notifies sheetHost. updateLoaderState and updateRefreshState recompute, from the receiver,
 * visibility and screen flags, whether the loader runs and whether the adapter counts as
 * user-visible. Tapping a slot opens a ShowDialogFragment, and playing a channel goes through
 * sendCustomActionFor.
 */
package app.schedule;

import app.dialog2.PlaybackController;
import app.dialog2.CarouselAdapter;

import app.carousel.HomeFragment;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import app.feed2.ChannelListParser;
import app.feed2.ScheduleLoader;

import app.media.AbstractPlaylistFragment;
import app.media.FragmentCallbacks;

import app.player2.ShowDialogFragment;

import app.util.AppHelpers;

import app.util2.ThreeTenParcelables;

import schedule.ui.ScheduleAdapter;
import schedule.ui.ScheduleFragment;
import schedule.ui.ScheduleSlot;
import schedule.ui.SlotTitleFunction;

import channel.sort.SortChannelsDialog;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Range;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import com.annimon.stream.function.BinaryOperator;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import util.ArrayUtils;

/**
 * Displays a tab bar and a pager with one schedule page per channel.
 */
public final class NavigationSchedulesFragment
    extends AbstractPlaylistFragment
    implements LoaderManager.LoaderCallbacks,
               ScheduleFragment.ScheduleListener,
               ShowDialogFragment.ActionListener,
               SharedPreferences.OnSharedPreferenceChangeListener,
               CarouselAdapter.Listener {

	//
	// Properties
	//

	public final DataSetObserver adapterObserver = new DataSetObserver() {
		// Runs after each tabsAdapter.notifyDataSetChanged from onLoadFinished or onLoaderReset.
		// The adapter is set on the pager only when it is not already attached, so a reload does
		// not reset the pager. sheetHost then receives attached, shown and detached, in that
		// order.
		@Override
		public void onChanged() {
			if (viewPager != null) {
				if (viewPager.getAdapter() != tabsAdapter) {
					viewPager.setAdapter(tabsAdapter);
				}
			}
			if (sheetHost != null) {
				sheetHost.onPlaylistAttached(NavigationSchedulesFragment.this);
				sheetHost.onPlaylistShown(NavigationSchedulesFragment.this);
				sheetHost.onPlaylistDetached(NavigationSchedulesFragment.this);
			}
		}

		// Invalidation is not supported. A call ends in UnsupportedOperationException.
		@Override
		public void onInvalidated() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Cancelled in onDestroy.
	 */
	public final CancellationSignal cancellationSignal3 = new CancellationSignal();

	/**
	 * Holds the channel list for the tabs. It is null before onCreate and after onDestroy, which
	 * is why most callbacks check it before use.
	 */
	public ChannelPagerAdapter tabsAdapter;
	/**
	 * Set in onViewCreated and cleared in onDestroyView. Callbacks that can arrive without a view
	 * check it for null.
	 */
	public ViewPager2 viewPager;
	/**
	 * Non-null while a search action view is expanded. isActive returns false and paging is
	 * disabled during that time.
	 */
	public MenuItem searchMenuItem;

	static {
		// The built website URLs are not kept.
		HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
		builder.addPathSegment("table");
		builder.build();

		HttpUrl.Builder builder2 = WFMUApplication.newWfmuUrlBuilder();
		builder2.addPathSegment("schedule");
		builder2.build();
	}

	/**
	 * Only the fragment on the pager's current page triggers onPlaylistShown. Binds of other pages
	 * are ignored.
	 */
	@Override
	public void onFragmentBound(Fragment fragment) {
		if (sheetHost == null) {
			return;
		}
		if (fragment != getCurrentFragment()) {
			return;
		}
		sheetHost.onPlaylistShown(this);
	}

	//
	// Fragment
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter uses the child fragment manager, so every channel page is a child fragment
		// of this one.
		FragmentManager supportFragmentManager = getChildFragmentManager();
		tabsAdapter = new ChannelPagerAdapter(supportFragmentManager, null);
		// Seeds item visibility from getUserVisibleHint(). updateRefreshState recomputes it later.
		tabsAdapter.setUserVisible(getUserVisibleHint());
		// The observer carries each loaded channel list to the pager. Adding this as a listener
		// makes onPrimaryItemSet fire, and that method removes the listener again after the first
		// call.
		tabsAdapter.registerDataSetObserver(adapterObserver);
		tabsAdapter.listeners.addIfAbsent(this);

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// Bundle.EMPTY yields REFRESH false, so the first load leaves the parser's
		// freshCacheControl unset.
		loaderManager.initLoader(0, Bundle.EMPTY, this);

		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The observer and listener are removed before tabsAdapter is nulled, so the adapter keeps
		// no reference back to this fragment.
		cancellationSignal3.cancel();
		tabsAdapter.unregisterDataSetObserver(adapterObserver);
		tabsAdapter.listeners.remove(this);
		tabsAdapter = null;
	}

	@Override
	public View onCreateView(
	    LayoutInflater inflater,
	    ViewGroup container,
	    Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_navigation_schedules, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (sheetHost != null) {
			sheetHost.addCallback(bottomSheetCallback);
		}

		// The page listener added here is removed in onDestroyView. This keeps the add and remove
		// paired per view.
		viewPager = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager);
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is removed before the field is cleared. After this point, the null checks
		// elsewhere skip pager work.
		viewPager.removeOnPageChangeListener(pageChangeListener);
		viewPager = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recomputes whether loader 0 should run. The preference listener is registered only
		// between onStart and onStop, so sort changes are ignored while stopped.
		updateLoaderState();

		Context context = requireContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		updateLoaderState();

		Context context = requireContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept in optionsMenu for later use.
		optionsMenu = menu;
		MenuCompat.setGroupDividerEnabled(menu, true);
		inflater.inflate(R.menu.fragment_navigation_schedules, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// enabled is true only when no page fragment is current, so the refresh item is visible
		// only while a page fragment exists.
		boolean enabled = getCurrentFragment() == null;
		menu
			.findItem(R.id.refresh_channels)
			.setVisible(!enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh_channels) {
			Bundle bundle = new Bundle(Bundle.EMPTY);
			// A true REFRESH makes onCreateLoader set the parser's cacheControl.
			bundle.putBoolean("REFRESH", true);
			LoaderManager manager = LoaderManager.getInstance(this);
			manager.restartLoader(0, bundle, this);
			return true;
		} else if (itemId == R.id.sort_channels) {
			// Without an adapter there is no channel list to sort, yet the item is still reported
			// as handled.
			if (tabsAdapter != null) {
				FragmentManager supportFragmentManager = getChildFragmentManager();
				FragmentTransaction ft = supportFragmentManager.beginTransaction();
				// The sort dialog and the show dialog share the NAVIGATION_DIALOG tag. An existing
				// one is handed to ft.remove before the new one is shown under the same tag.
				DialogFragment prev = (DialogFragment) supportFragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
				if (prev != null) {
					ft.remove(prev);
				}

				SortChannelsDialog dialog = SortChannelsDialog.newInstance(tabsAdapter.channels);
				dialog.show(ft, "NAVIGATION_DIALOG");
			}
			return true;
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is null when the preferences were cleared.
		if (key == null) {
			return;
		}
		// Only the channel sort order key causes any work. All other keys are ignored.
		switch (key) {
			case "_CHANNEL_SORT_IDS":
				LoaderManager loaderManager = LoaderManager.getInstance(this);
				// Re-sorts only when id 0 already has a loader. The new order is applied in onLoadFinished
				// through SortChannelsDialog.loadSortedChannels.
				if ((Loader) loaderManager.getLoader(0) != null) {
					loaderManager.initLoader(0, Bundle.EMPTY, this);
				}
				break;
		}
	}

	//
	// NavigationDrawerItem
	//

	@Override
	public int getSelectedTab() {
		return R.drawable.ic_volume_up_black_24dp;
	}

	@Override
	public void updatePlayerType(PlaybackController.ConnectionState connectionState) {
		// The last known playback state is reapplied, so the sheet is refreshed for the new
		// connection type.
		super.updatePlayerType(connectionState);
		PlaybackStateCompat state = getPlaybackState();
		if (state != null) {
			onPlaybackStateUpdated(state);
		}
	}

	@Override
	public void onPlaybackStateUpdated(PlaybackStateCompat state) {
		super.onPlaybackStateUpdated(state);
		if (sheetHost == null) {
			return;
		}
		// sheetHost receives onPlaylistAttached first and then onPlaylistRemoved.
		sheetHost.onPlaylistAttached(this);
		sheetHost.onPlaylistRemoved(this);
	}

	@Override
	public void onQueueUpdated() {
		super.onQueueUpdated();
		if (sheetHost == null) {
			return;
		}
		sheetHost.onPlaylistRemoved(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// visibleToUser is read by isActive.
		visibleToUser = isVisibleToUser;

		if (sheetHost != null) {
			sheetHost.onPlaylistAttached(this);
		}
	}

	@Override
	public boolean handleIntent(Intent intent) {
		// The superclass gets the first chance to handle the intent. Otherwise the "query" extra
		// is put into an expanded SearchView without being submitted. With no search open, false
		// is returned.
		if (super.handleIntent(intent)) {
			return true;
		}
		View searchView = searchMenuItem == null
		                  ? null
		                  : searchMenuItem.getActionView();
		if (searchView instanceof SearchView) {
			String query = intent.getStringExtra("query");
			((SearchView) searchView).setQuery(query, false);
			return true;
		}
		return false;
	}

	@Override
	public void onProvideAssistContent(AssistContent assistContent) {
		// Assist content is filled in only when the current page implements FragmentCallbacks.
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof FragmentCallbacks) {
			FragmentCallbacks callbacks = (FragmentCallbacks) fragment;
			callbacks.onProvideAssistContent(assistContent);
		}
	}

	@Override
	public void onScreenStateChanged(boolean interactive) {
		// Both update methods read isScreenInteractive, so they run again whenever the screen
		// turns on or off.
		updateLoaderState();
		updateRefreshState();
	}

	@Override
	public void onUserVisibleHintChanged(boolean visible) {
		CarouselAdapter adapter = tabsAdapter;
		if (adapter != null) {
			// The hint is set directly first. updateRefreshState then replaces it with the fuller
			// condition when the adapter exists.
			adapter.setUserVisible(visible);
		}
		updateLoaderState();
		updateRefreshState();
	}

	@Override
	public CharSequence getTitle() {
		return getText(R.string.title_navigation_schedules);
	}

	/** Formats the date range covered by the current channel's schedule. */
	@Override
	public CharSequence getSubtitle() {
		Fragment fragment = getCurrentFragment();
		if (!(fragment instanceof ScheduleFragment)) {
			return null;
		}
		ScheduleFragment scheduleFragment = (ScheduleFragment) fragment;
		Context context = scheduleFragment.getContext();
		if (context == null) {
			return null;
		}
		ScheduleAdapter adapter = scheduleFragment.adapter;
		if (adapter == null || adapter.getSlotCount() == 0) {
			return null;
		}

		// The date range is cached in the adapter and computed here only when the adapter has none
		// yet.
		if (adapter.visibleRange == null) {
			List slots = adapter.getSlots();
			// Only ScheduleSlot items are kept. SlotTitleFunction maps each one to a date, and the
			// dates are collected into a list.
			Stream slotStream = Stream.of(slots).select(ScheduleSlot.class);
			ObjMap dateIterator = new ObjMap<>(slotStream.iterator(), SlotTitleFunction.INSTANCE);
			ArrayList dateList = new ArrayList<>();
			while (dateIterator.hasNext()) {
				dateList.add(dateIterator.next());
			}
			int size = dateList.size();
			// Sizes at or above this limit are rejected with the message shown rather than
			// attempting the allocation.
			if (size >= 2147483639L) {
				throw new IllegalArgumentException("Stream size exceeds max array size");
			}
			// This produces an empty Object array of length size through Arrays.copyOf. If that
			// method is missing at runtime, it falls back to ArrayUtils.newArray. toArray then
			// fills the array, and the result is copied into a typed LocalDate array.
			Object[] array = new Object[0];
			try {
				array = Arrays.copyOf(array, size);
			} catch (NoSuchMethodError e) {
				Object[] copy = (Object[]) ArrayUtils.newArray(array, size);
				System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
				array = copy;
			}
			Object[] filled = dateList.toArray(array);
			LocalDate[] dates = new LocalDate[size];
			System.arraycopy(filled, 0, dates, 0, size);

			ComparatorCompat ordering = ComparatorCompat.naturalOrder();
			// The earliest and latest dates come from reductions by natural order. If no item
			// survived the ScheduleSlot filter, the reductions are empty and an
			// IllegalStateException is thrown, even though getSlotCount was nonzero.
			Object earliest = Stream.of(dates).reduce(BinaryOperator.Util.minBy(ordering)).orElse(null);
			if (earliest == null) {
				throw new IllegalStateException();
			}
			Object latest = Stream.of(dates).reduce(BinaryOperator.Util.maxBy(ordering)).orElse(null);
			if (latest == null) {
				throw new IllegalStateException();
			}
			adapter.visibleRange = Range.create((Comparable) earliest, (Comparable) latest);
		}

		Range<LocalDate> range = adapter.visibleRange;
		ZoneId zone = ZoneId.systemDefault();
		Formatter formatter = ScheduleAdapter.FORMATTER;
		((StringBuilder) formatter.out()).setLength(0);
		LocalDate lower = range.getLower();
		LocalDate upper = range.getUpper();
		// For a multi-day range the end is moved to the start of the following day, so the last
		// date is included. Example: lower day 3 and upper day 5 give an end at 00:00 on day 6.
		// For a single day, start and end millis are equal.
		LocalDate end = !lower.equals(upper) ? upper.plusDays(1L) : upper;
		return DateUtils.formatDateRange(
		    context,
		    formatter,
		    lower.atStartOfDay(zone).toInstant().toEpochMilli(),
		    end.atStartOfDay(zone).toInstant().toEpochMilli(),
		    16).toString();
	}

	@Override
	public void onChildViewCreated(FragmentManager fragmentManager, Fragment fragment, View view, Bundle savedInstanceState) {
		// Insets are requested again only for views placed directly inside the pager, which are
		// the page views.
		if (viewPager != null) {
			ViewParent parent = view.getParent();
			if (parent == viewPager) {
				viewPager.requestApplyInsets();
			}
		}
	}

	@Override
	public void onChildFragmentDetached(FragmentManager fragmentManager, Fragment fragment) {
		// Only a detaching ScheduleFragment triggers the request. FragmentInstanceTest checks the
		// fragment against each listed class.
		if (viewPager != null &&
		    Stream.of(new Class[] { ScheduleFragment.class }).anyMatch(new FragmentInstanceTest(fragment))) {
			viewPager.requestApplyInsets();
		}
	}

	//
	// Tabs
	//

	@Override
	public boolean shouldSelectTab(TabLayout layout) {
		// A null pager is passed when no adapter is attached yet. The false flag turns off the
		// TabLayout's adapter auto-refresh.
		ViewPager2 pager = viewPager != null && viewPager.getAdapter() != null ? viewPager : null;
		layout.setupWithViewPager(pager, false);
		int tabCount = layout.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			// Tab i maps to channel i. updateTabIcons compares each tab's tag with the playing
			// channel id.
			layout.getTabAt(i).setTag(tabsAdapter.getChannel(i).channelId);
		}
		return tabCount != 0;
	}

	/** Marks the tab of the channel that is playing now. */
	@Override
	public void attachTabLayout(TabLayout layout) {
		int tabCount = layout.getTabCount();
		if (tabCount == 0) {
			return;
		}
		PlaybackStateCompat state = getPlaybackState();
		Integer playingChannelId;
		// When playback is inactive, the id stays null. No Integer tag equals null, so every icon
		// is cleared.
		if (PlaybackStates.isInactive(state == null ? 0 : state.getState())) {
			playingChannelId = null;
		} else {
			MediaSessionCompat.QueueItem item = getCurrentQueueItem();
			Integer fallbackChannelId;
			Integer channelId;
			if (item == null) {
				fallbackChannelId = null;
				channelId = null;
			} else {
				Bundle extras = item.getDescription().getExtras();
				channelId = AppHelpers.getBundleInteger(extras, MediaSessionCallback.EXTRA_CHANNEL_ID);
				fallbackChannelId = AppHelpers.getBundleInteger(extras, MediaSessionCallback.EXTRA_FALLBACK_CHANNEL_ID);
			}
			playingChannelId = AppHelpers.valueOrDefault(channelId, fallbackChannelId);
		}
		for (int i = 0; i < tabCount; i++) {
			TabLayout.Tab tab = layout.getTabAt(i);
			Object tag = tab.getTag();
			// Tabs whose tag is not an Integer are left untouched.
			if (tag instanceof Integer) {
				// Objects.equals also handles a null playingChannelId. Tabs of channels that are
				// not playing have their icon removed.
				if (Objects.equals(tag, playingChannelId)) {
					tab.setIcon(R.drawable.ic_volume_up_black_24dp);
				} else {
					tab.setIcon(null);
				}
			}
		}
	}

	//
	// Private methods
	//

	public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Any open search is closed before the sheet is told about the new page.
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
			}

			if (sheetHost == null) {
				return;
			}
			sheetHost.onPlaylistShown(NavigationSchedulesFragment.this);
			sheetHost.onPlaylistAttached(NavigationSchedulesFragment.this);
			sheetHost.onPlaylistSelected(NavigationSchedulesFragment.this);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// isActive depends on the pager being idle, so the sheet is re-attached on every
			// scroll state change. updateRefreshState reads viewPager.tracking.
			if (sheetHost != null) {
				sheetHost.onPlaylistAttached(NavigationSchedulesFragment.this);
			}
			updateRefreshState();
		}
	};

	/**
	 * Returns null when the adapter or pager is missing, or when the current index is outside the
	 * adapter. With 0 channels, every index fails the check.
	 */
	public final Fragment getCurrentFragment() {
		Fragment currentFragment = null;
		if (tabsAdapter != null && viewPager != null) {
			int currentItem = viewPager.getCurrentItem();
			if (currentItem >= 0 && currentItem < tabsAdapter.getCount()) {
				currentFragment = tabsAdapter.getFragment(currentItem);
			}
		}
		return currentFragment;
	}

	@Override
	public boolean isActive() {
		if (!visibleToUser ||
		    searchMenuItem != null ||
		    viewPager == null ||
		    viewPager.getScrollState() != ViewPager.SCROLL_STATE_IDLE ||
		    tabsAdapter == null ||
		    tabsAdapter.getCount() == 0) {
			return false;
		}

		Fragment currentFragment = getCurrentFragment();
		if (!(currentFragment instanceof ScheduleFragment)) {
			return false;
		}

		int currentItem = viewPager.getCurrentItem();
		ChannelListParser.Channel channel = tabsAdapter.getChannel(currentItem);
		if (channel.streams.isEmpty()) {
			return false;
		}

		MediaControllerCompat controller = getSessionController();
		PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
		long actions = state == null ? 0L : state.getActions();
		return (actions & PlaybackStateCompat.ACTION_PLAY_FROM_URI) != 0;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!getUserVisibleHint()) {
			return false;
		}
		// Only play_stream items are handled, and only while this fragment is user-visible.
		if (item.getItemId() != R.id.play_stream) {
			return false;
		}

		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment.getUserVisibleHint() && fragment instanceof ScheduleFragment) {
			ScheduleFragment scheduleFragment = (ScheduleFragment) fragment;
			int channelId = scheduleFragment.getChannelId();
			int index = tabsAdapter.indexOfChannel(channelId);
			ChannelListParser.Channel channel = tabsAdapter.getChannel(index);
			// The item's order is used as an index into channel.streams. An out-of-range order
			// sends nothing, but the item is still reported as consumed.
			int order = item.getOrder();
			boolean valid = order >= 0 && order < channel.streams.size();
			if (valid) {
				sendCustomAction(channel, channel.streams.get(order));
			}
		}
		return true;
	}

	@Override
	public void onCreatePlaylistMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof ScheduleFragment) {
			int channelId = ((ScheduleFragment) fragment).getChannelId();
			int index = tabsAdapter.indexOfChannel(channelId);
			ChannelListParser.Channel channel = tabsAdapter.getChannel(index);
			// Adds items with id play_stream for the current channel's streams.
			// onContextItemSelected then handles those items.
			HomeFragment.addStreamMenuItems(requireContext(), menu, 0, R.id.play_stream, channel.streams);
		}
	}

	@Override
	public CharSequence getSheetTitle() {
		return getText(R.string.description_play_stream);
	}

	@Override
	public ColorStateList getIconTint() {
		return getCurrentFragment() == null
		       ? ColorStateList.valueOf(0xFFFFFFFF)
		       : ColorStateList.valueOf(0xFFFFFFFF);
	}

	@Override
	public void attachFab(FloatingActionButton fab) {
		Fragment fragment = getCurrentFragment();
		if (!(fragment instanceof ScheduleFragment)) {
			return;
		}
		ScheduleFragment scheduleFragment = (ScheduleFragment) fragment;
		// onPlayStream also sends the channel's custom action, so attaching the fab starts that
		// action before any hint is shown.
		ChannelListParser.Channel channel = onPlayStream(scheduleFragment);
		if (channel == null) {
			return;
		}

		// The hint appears only when sheetHost has pending changes, the channel has more than one
		// stream and the preference flag is still unset.
		if (sheetHost == null || !sheetHost.hasPendingChanges() || HomeFragment.countStreams(channel.streams) <= 1L) {
			return;
		}

		Context context = requireContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("_play_now_fab_clicked", false)) {
			return;
		}

		// The tap target is drawn over the fab's on-screen bounds, taken from its screen location
		// plus its width and height.
		int[] location = new int[2];
		fab.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = location[0] + fab.getWidth();
		int bottom = location[1] + fab.getHeight();
		Rect bounds = new Rect(left, top, right, bottom);

		Resources resources = context.getResources();
		CharSequence title = resources.getText(R.string.tap_target_home_play_now_button_title);
		CharSequence description = resources.getText(R.string.tap_target_home_play_now_button_description);
		TapTarget tapTarget = TapTarget.forBounds(bounds, title, description);
		tapTarget.drawShadow(true);
		FragmentActivity activity = requireActivity();
		AppHelpers.readThemeColors(context, tapTarget);
		TapTargetView.Listener listener = new TapTargetView.Listener() {
			@Override
			public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
				// The hint is shown only once.
				prefs.edit().putBoolean("_play_now_fab_clicked", true).apply();
			}
		};
		TapTargetView.showFor(activity, tapTarget, listener);
	}

	public final void updateRefreshState() {
		if (tabsAdapter == null) {
			return;
		}
		// The adapter is treated as visible only when the receiver is registered, the fragment is
		// user-visible, the screen is interactive and the pager exists without being in the middle
		// of tracking a touch.
		boolean visible = receiverRegistered &&
		                  getUserVisibleHint() &&
		                  isScreenInteractive() &&
		                  viewPager != null &&
		                  !viewPager.tracking;
		tabsAdapter.setUserVisible(visible);
	}

	public final void setSearchMenuItem(MenuItem item) {
		MenuItem previous = searchMenuItem;
		// Setting the same item again does nothing, so sheetHost is not notified twice.
		if (item == previous) {
			return;
		}
		searchMenuItem = item;
		if (sheetHost != null) {
			sheetHost.onPlaylistAttached(this);
			// An expanded item is passed to handleMenuItem. On collapse, the previous item goes to
			// handleContextItem. In both cases onPlaylistHidden follows.
			if (searchMenuItem != null) {
				sheetHost.handleMenuItem(this, searchMenuItem);
			} else if (previous != null) {
				sheetHost.handleContextItem(this, previous);
			}
			sheetHost.onPlaylistHidden(this);
		}
		// Paging is disabled while a search is open.
		if (viewPager != null) {
			viewPager.setEnabled(item == null);
		}
	}

	//
	// ChannelPagerAdapter listeners
	//

	@Override
	public void onPrimaryItemSet(CarouselAdapter adapter, ViewGroup container, int position, Object object) {
		// The first primary item is treated as a page selection, so sheetHost learns about the
		// initial page. The listener is then removed, and later changes reach the sheet through
		// pageChangeListener only.
		pageChangeListener.onPageSelected(position);
		adapter.listeners.remove(this);
	}

	//
	// ScheduleFragment.ScheduleListener
	//

	@Override
	public ChannelListParser.Channel onPlayStream(ScheduleFragment scheduleFragment) {
		// Returns null when the adapter is gone or the page's channel id is not in the list (index
		// -1). Otherwise it sends the channel's action with the immediate flag set.
		if (tabsAdapter == null) {
			return null;
		}

		int channelId = scheduleFragment.getChannelId();
		int index = tabsAdapter.indexOfChannel(channelId);
		if (index == -1) {
			return null;
		}
		ChannelListParser.Channel channel = tabsAdapter.getChannel(index);

		sendCustomActionFor(channel, true);

		return channel;
	}

	@Override
	public void onRefresh(boolean networkOnly) {
		Bundle options = new Bundle(Bundle.EMPTY);
		// With networkOnly false, onCreateLoader leaves the parser's cacheControl unset.
		options.putBoolean("REFRESH", networkOnly);
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		loaderManager.restartLoader(0, options, this);
	}

	//
	// LoaderCallbacks
	//

	@Override
	public Loader<List<ChannelListParser.Channel>> onCreateLoader(int id, Bundle options) {
		// The id is not read. Each call builds a new parser configured from the options and
		// resources.
		ChannelListParser parser = new ChannelListParser(requireContext(), true);

		boolean force = false;
		if (options != null) {
			force = options.getBoolean("REFRESH", false);
		}
		if (force) {
			parser.freshCacheControl = CacheControl.FORCE_NETWORK;
		}

		Resources resources = getResources();
		int maxStaleResponse = resources.getInteger(R.integer.max_stale_response_channels);
		Duration staleAge = Duration.ofMillis(maxStaleResponse);
		// The resource is read as milliseconds and passed to maxStale in whole seconds. Example:
		// 90000 gives 90 s, while 500 becomes 0 s. A zero value leaves staleCacheControl unset.
		if (!staleAge.isZero()) {
			CacheControl.Builder policyBuilder = new CacheControl.Builder();
			int interval = (int) staleAge.getSeconds();
			TimeUnit seconds = TimeUnit.SECONDS;
			policyBuilder.maxStale(interval, seconds);
			parser.staleCacheControl = policyBuilder.build();
		}

		int period = resources.getInteger(R.integer.nav_schedules_channels_force_load_period);
		Duration forceLoadPeriod = Duration.ofSeconds(period);
		// The force-load period is applied, and a refresh is scheduled, only when it is nonzero
		// and differs from the parser's current retryPolicy.
		if (!forceLoadPeriod.isZero() && !forceLoadPeriod.equals(parser.retryPolicy)) {
			parser.retryPolicy = forceLoadPeriod;
			parser.scheduleRefresh();
		}

		return parser;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		List channels = (List) data;
		// Results that arrive after onDestroy are dropped.
		if (tabsAdapter == null) {
			return;
		}

		if (channels != null) {
			channels = (List) SortChannelsDialog.loadSortedChannels(loader.getContext(), Stream.of(channels))
			                                    .collect(Collectors.toUnmodifiableList());
		}

		List<ChannelListParser.Channel> oldChannels = tabsAdapter.channels;

		// Null data becomes an empty list. Otherwise the sorted list is unmodifiable.
		// notifyDataSetChanged then runs adapterObserver.
		tabsAdapter.channels = channels == null ? Collections.emptyList() : channels;
		tabsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (tabsAdapter == null) {
			return;
		}
		// Resetting clears every tab by giving the adapter an empty list.
		tabsAdapter.channels = Collections.emptyList();
		tabsAdapter.notifyDataSetChanged();
	}

	//
	// Loader state
	//

	public final void updateLoaderState() {
		// Returns early while the fragment has no context.
		if (getContext() == null) {
			return;
		}

		boolean started = receiverRegistered &&
		                  getUserVisibleHint() &&
		                  isScreenInteractive();
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// getLoader returns null until initLoader has run for id 0, in which case there is nothing
		// to start or stop.
		ChannelListParser loader = (ChannelListParser) loaderManager.getLoader(0);
		if (loader != null) {
			loader.setStarted(started);
		}
	}

	//
	// Menu handlers
	//

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// When a different search item is already expanded, it is collapsed first so that at most
		// one search is open.
		if (searchMenuItem != null && item.getItemId() != searchMenuItem.getItemId()) {
			searchMenuItem.collapseActionView();
		}
		setSearchMenuItem(item);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		setSearchMenuItem(null);
		return true;
	}

	//
	// ScheduleFragment.ScheduleListener
	//

	@Override
	public void onRemoveBookmark(ScheduleFragment scheduleFragment, ScheduleLoader.Slot slot) {
		// The bookmark is removed through a bulk task with a single show id.
		runBulkTask(new String[] { slot.show.showId });
	}

	@Override
	public void onAddBookmark(
	    ScheduleFragment scheduleFragment,
	    ScheduleLoader.Slot slot) {
		updateFromItems(slot.show);
	}

	@Override
	public boolean onItemTapped(ScheduleFragment scheduleFragment, ScheduleLoader.Slot slot, PointF origin) {
		int channelId = scheduleFragment.getChannelId();

		FragmentManager subFragmentManager = getChildFragmentManager();
		// The same NAVIGATION_DIALOG tag is used as in the sort dialog, so an existing dialog is
		// removed first.
		FragmentTransaction ft = subFragmentManager.beginTransaction();
		Fragment prev = subFragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
		if (prev != null) {
			ft.remove(prev);
		}

		ScheduleLoader.Show show = slot.show;
		ShowDialogFragment dialogFragment = ShowDialogFragment.newShowDialog(
		    show.showId,
		    show.title,
		    show.sortTitle,
		    show.djNames,
		    show.description,
		    slot);
		// The arguments are copied into a bundle sized for the two extra keys. The slot's lower
		// and upper instants are stored as a two-element Bundle array, together with the channel
		// id.
		Bundle arguments = new Bundle(dialogFragment.getArguments().size() + 2);
		arguments.putAll(dialogFragment.getArguments());
		Bundle lowerBundle = ThreeTenParcelables.instantToBundle(slot.timeRange.getLower());
		Bundle upperBundle = ThreeTenParcelables.instantToBundle(slot.timeRange.getUpper());
		arguments.putParcelableArray("SLOT_TIME_RANGE", new Bundle[] { lowerBundle, upperBundle });
		arguments.putInt("CHANNEL_ID", channelId);
		dialogFragment.setArguments(arguments);

		dialogFragment.setRevealLocation(origin);

		dialogFragment.show(ft, "NAVIGATION_DIALOG");

		return true;
	}

	//
	// ShowDialogFragment.ActionListener
	//

	@Override
	public void playChannel(ShowDialogFragment dialogFragment, int channelId, boolean immediately) {
		// When the channel id is unknown, the method returns without dismissing the dialog.
		// Otherwise it sends the action and then closes the dialog.
		int index = tabsAdapter.indexOfChannel(channelId);
		if (index == -1) {
			return;
		}
		sendCustomActionFor(tabsAdapter.getChannel(index), immediately);
		dialogFragment.dismiss();
	}
}

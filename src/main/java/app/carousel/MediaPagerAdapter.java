/*
 * Backs a fragment pager with a list of home items and builds one page fragment per item by its
 * kind: a news feed, a Spotify playlist or web page, a Twitter profile, or a web page. getItem()
 * and getItemPosition() must agree. After notifyDataSetChanged(), the pager asks getItemPosition()
 * about each live fragment. That method finds the fragment's item again by type, by playlist id or
 * by the item stored in its arguments, or returns -2 so getItem() rebuilds the page. The
 * externalPlaylists flag is saved and restored together with the superclass state through
 * SavedState.
 */
package app.carousel;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.customview.view.AbsSavedState;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import app.feed2.HomeConfigLoader;

import app.twitter.TwitterProfileFragment;

import app.webview.WebFragment;

import com.annimon.stream.Collectors;
import okhttp3.HttpUrl;
import com.annimon.stream.function.IndexedPredicate;
import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;

/**
 * A pager that keeps the home items as data and creates a fragment page for each of them:
 * news, Spotify playlists, Twitter profiles and web pages.
 */
public final class MediaPagerAdapter extends app.dialog2.CarouselAdapter {

    /**
     * Held weakly, so the adapter does not keep the Context alive, and getPageTitle() copes with
     * the reference having been cleared.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Current items in page order. updateItems() replaces this with a duplicate-free, unmodifiable
     * list.
     */
    public List<HomeConfigLoader.HomeItem> items;

    /**
     * When true, Spotify items become playlist fragments instead of web pages and count as
     * external pages. Setting it alone does not refresh the pager, and getItem(),
     * getItemPosition() and isExternalPage() all read it.
     */
    public boolean externalPlaylists;

    public MediaPagerAdapter(FragmentManager fm, Context ctx,
            Iterable<HomeConfigLoader.HomeItem> items_)
    {
        super(fm);
        contextRef = new WeakReference<>(ctx);

        // A null Iterable gives an empty list, so getCount() returns 0 instead of failing.
        items = Stream.ofNullable(items_).collect(Collectors.toList());
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // without items, every page is discarded
        if (items.isEmpty()) {
            // -2 is PagerAdapter.POSITION_NONE, so the pager removes the fragment and calls
            // getItem() again for that slot.
            return -2;
        }

        IndexedPredicate predicate;
        // News fragments are found through ItemTypeFilter.instance rather than through their
        // arguments.
        if (object instanceof app.news.NewsFeedFragment) {
            predicate = ItemTypeFilter.instance;
        }
        else if (object instanceof app.playback.SpotifyPlaylistFragment) {
            // getItem() builds playlist fragments only in external mode, so with the flag off they
            // are dropped.
            if (!externalPlaylists) {
                return -2;
            }
            // getItem() stored the item's spotifyId under this key, and it is matched against the
            // current items.
            String pid = ((app.playback.SpotifyPlaylistFragment) object).getArguments().getString("PLAYLIST_ID");
            predicate = new ResultCollector(pid);
        }
        else if (object instanceof WebFragment) {
            Parcelable extras = ((WebFragment) object).getArguments().getParcelable("EXTRAS");
            // Under external mode, a web page for a Spotify item is dropped because getItem() now builds
            // a playlist fragment for it.
            if ((extras instanceof HomeConfigLoader.SpotifyItem) && externalPlaylists) {
                return -2;
            }
            // EXTRAS holds the item that getItem() put into the arguments; Twitter and web pages
            // are matched the same way.
            predicate = new EqualsFilter(extras);
        }
        else {
            throw new IllegalStateException();
        }

        // findIndexed yields the first matching element paired with its index. For example, a
        // match on the fourth item gives an IntPair whose first value is 3, so the fragment stays
        // at position 3.
        Optional found = Stream.of(items).findIndexed(predicate);
        OptionalInt index;
        if (!found.isPresent()) {
            index = OptionalInt.empty();
        }
        else {
            index = OptionalInt.of(((IntPair) found.orElse(null)).getFirst());
        }
        // With no match the result is -2, so a fragment whose item left the list is destroyed.
        return index.orElse(-2);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        HomeConfigLoader.HomeItem item = items.get(position);
        CharSequence title = item.title;
        // A literal title wins, a titleRes of 0 means no resource, and a cleared context leaves
        // the title null.
        if (title == null && item.titleRes != 0) {
            Context ctx = contextRef.get();
            if (ctx != null) {
                title = ctx.getText(item.titleRes);
            }
        }
        return title;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        Parcelable superState = null;
        // The finally block makes the superclass restore its state even when the cast fails and
        // the ClassCastException propagates. A null state passes null up and leaves the flag at
        // its current value.
        try {
            if (state != null) {
                SavedState saved = (SavedState) state;
                superState = saved.getSuperState();

                externalPlaylists = saved.external;
            }
        }
        finally {
            super.restoreState(superState, loader);
        }
    }

    @Override
    public Parcelable saveState()
    {
        // The superclass may return null, and AbsSavedState refuses a null super state, so
        // EMPTY_STATE is wrapped instead.
        Parcelable original = super.saveState();
        // The flag travels with the superclass state in the same shape that restoreState() unwraps.
        return new SavedState(original != null ? original : AbsSavedState.EMPTY_STATE, externalPlaylists);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Each kind of item maps to one fragment type, and any other HomeItem subclass throws
        // IllegalStateException.
        HomeConfigLoader.HomeItem item = items.get(position);

        Fragment page;
        if (item instanceof HomeConfigLoader.NewsItem) {
            page = new app.news.NewsFeedFragment();
        }
        else if (item instanceof HomeConfigLoader.SpotifyItem) {
            HomeConfigLoader.SpotifyItem spotifyItem = (HomeConfigLoader.SpotifyItem) item;
            Uri uri = spotifyItem.uri;
            // Without an explicit uri, a link is built from the id: scheme https, the host joined
            // from its two parts, then the path segments playlist and the spotifyId, which HttpUrl
            // encodes as a segment.
            if (uri == null) {
                // playlist link built from the item's id
                HttpUrl.Builder builder = new HttpUrl.Builder();
                builder.scheme("https");
                builder.host(TextUtils.join(".", new String[]{"open", "spotify.com"}));
                builder.addPathSegment("playlist");
                builder.addPathSegment(spotifyItem.spotifyId);
                // OkHttp's HttpUrl is converted to an Android Uri through its string form.
                uri = Uri.parse(builder.build().toString());
            }

            // This must agree with getItemPosition(). Playlist pages survive only while this flag is true, and
            // web pages for Spotify items only while it is false.
            if (externalPlaylists) {
                Bundle args = new Bundle(2);
                args.putString("PLAYLIST_ID", spotifyItem.spotifyId);
                args.putParcelable("EXTERNAL_PLAYLIST_URI", uri);
                page = new app.playback.SpotifyPlaylistFragment();
                page.setArguments(args);
            }
            else {
                Bundle args = new Bundle(13);
                args.putBoolean("ENABLE_JAVASCRIPT", true);
                args.putParcelable("URI", uri);
                // The item itself is stored so that getItemPosition() can read it back and find the page among
                // the current items.
                args.putParcelable("EXTRAS", spotifyItem);
                args.putBoolean("FITS_SYSTEM_WINDOWS", true);
                args.putBoolean("CLIP_TO_PADDING", false);
                args.putBoolean("LONG_CLICKABLE", false);
                page = new WebFragment();
                page.setArguments(args);
            }
        }
        else if (item instanceof HomeConfigLoader.TwitterItem) {
            HomeConfigLoader.TwitterItem twitterItem = (HomeConfigLoader.TwitterItem) item;
            String handle = twitterItem.handle;
            Integer userId = twitterItem.userId;
            Integer backgroundColor = 0;
            // The profile page loads a local HTML file under TwitterProfileFragment.pageDir, and
            // the item goes into EXTRAS so that getItemPosition() can find it.
            File cachedPage = new File(TwitterProfileFragment.pageDir, "twitter_profile.html");
            Bundle args = new Bundle(13);
            args.putParcelable("URI", Uri.fromFile(cachedPage));
            args.putParcelable("EXTRAS", twitterItem);
            args.putBoolean("ENABLE_JAVASCRIPT", true);
            args.putBoolean("FITS_SYSTEM_WINDOWS", true);
            args.putBoolean("CLIP_TO_PADDING", false);
            args.putBoolean("LONG_CLICKABLE", false);
            args.putString("JAVASCRIPT_INTERFACE_NAME", "android");
            if (backgroundColor != null) {
                args.putInt("BACKGROUND_COLOR", backgroundColor);
            }
            // The shared web arguments are copied into a new Bundle, and SCREEN_NAME and USER_ID
            // are added only when the item has them.
            Bundle profileArgs = new Bundle(args);
            if (handle != null) {
                profileArgs.putString("SCREEN_NAME", handle);
            }
            if (userId != null) {
                profileArgs.putInt("USER_ID", userId);
            }
            page = new TwitterProfileFragment();
            page.setArguments(profileArgs);
        }
        else if (item instanceof HomeConfigLoader.WebItem) {
            HomeConfigLoader.WebItem webItem = (HomeConfigLoader.WebItem) item;
            Bundle args = new Bundle(13);
            // Unlike the other web pages, JavaScript here follows the item's setBreak value.
            args.putBoolean("ENABLE_JAVASCRIPT", webItem.setBreak);
            args.putParcelable("URI", webItem.url);
            args.putParcelable("EXTRAS", webItem);
            args.putBoolean("FITS_SYSTEM_WINDOWS", true);
            args.putBoolean("CLIP_TO_PADDING", false);
            args.putBoolean("LONG_CLICKABLE", false);
            page = new WebFragment();
            page.setArguments(args);
        }
        else {
            throw new IllegalStateException();
        }

        return page;
    }

    /**
     * Runs the same kind of lookup as getItemPosition(), with a ClassFilter for the type and -1 passed where getItemPosition()
     * passes -2.
     */
    public int getPositionOf(Class<? extends HomeConfigLoader.HomeItem> type)
    {
        // ClassFilter is built from the requested class. If that type's item sits at index 2, the
        // result is 2, and with no match it is -1.
        Optional found = Stream.of(items).findIndexed(new ClassFilter(type));
        OptionalInt index;
        if (!found.isPresent()) {
            index = OptionalInt.empty();
        }
        else {
            index = OptionalInt.of(((IntPair) found.orElse(null)).getFirst());
        }
        return index.orElse(-1);
    }

    public boolean isExternalPage(int position)
    {
        boolean external = false;
        // Positions out of range, negative ones included, report false instead of throwing.
        if (position >= 0 && position < getCount()) {
            HomeConfigLoader.HomeItem item = items.get(position);
            // News pages always count as external, and Spotify pages count only in external mode,
            // matching the playlist fragments that getItem() builds.
            external = (item instanceof HomeConfigLoader.NewsItem)
                    || ((item instanceof HomeConfigLoader.SpotifyItem) && externalPlaylists);
        }
        return external;
    }

    public boolean updateItems(List<HomeConfigLoader.HomeItem> newItems)
    {
        // Null becomes an empty list, and duplicates are dropped keeping the first occurrence, so
        // [A, B, A] becomes [A, B] before the comparison.
        List<HomeConfigLoader.HomeItem> newItems2 = Stream.ofNullable(newItems)
                .distinct().collect(Collectors.toUnmodifiableList());
        // An equal list leaves items untouched and returns false. Only a change replaces the list
        // and calls notifyDataSetChanged().
        if (!Objects.equals(newItems2, items)) {
            items = newItems2;
            // This makes the pager ask getItemPosition() about its existing fragments, so they are
            // re-indexed or dropped.
            notifyDataSetChanged();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Parcelable wrapper that pairs the superclass state with the externalPlaylists flag.
     */
    public static final class SavedState extends AbsSavedState {

        /**
         * ClassLoaderCreator lets the system pass a class loader for the nested super state, and
         * the plain overload passes null.
         */
        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source)
            {
                return createFromParcel(source, null);
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader)
            {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        public final boolean external;

        public SavedState(Parcelable source, boolean external_)
        {
            super(source);
            external = external_;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // The write order must match the Parcel constructor: super state first, then the flag.
            out.writeParcelable(getSuperState(), flags);

            // Parcel.writeBoolean exists only from API 29. Earlier releases store the flag as 1 or
            // 0, and the reader takes the same branch on the same device.
            if (Build.VERSION.SDK_INT >= 29) {
                out.writeBoolean(external);
            }
            else {
                out.writeInt(external ? 1 : 0);
            }
        }

        public SavedState(Parcel in, ClassLoader loader)
        {
            // The superclass constructor consumes the nested super state, which leaves the flag as
            // the next value in the Parcel.
            super(in, loader);
            external = (Build.VERSION.SDK_INT >= 29) ? in.readBoolean() : in.readInt() != 0;
        }
    }
}

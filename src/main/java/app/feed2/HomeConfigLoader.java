/*
 * Downloads a JSON home-screen configuration from the developer host and turns it into a HomeData
 * holding a list of home items and an optional banner. The constructor fixes the request URL from
 * buildConfigRequest, and the base loader hands the response body to parseBody. parseBody builds
 * an ordered list of the device's language tags followed by "*". It uses that list twice: to pick
 * the first language key that holds an item array, and to pick the first non-empty banner text
 * under "_banner" and "locale". The nested HomeItem subclasses are the parcelable item kinds, and
 * those with extra fields write them after the shared ones.
 */
package app.feed2;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;

import app.feed.JsonLoader;
import app.util2.ColorUtils;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;

public final class HomeConfigLoader extends JsonLoader<HomeConfigLoader.HomeData> {
    /**
     * Initializes an instance of {@link HomeConfigLoader}.
     *
     * @param context   the context
     * @param allowStaleData passed through to the base loader
     */
    public HomeConfigLoader(final Context context, final boolean allowStaleData) {
        super(context, allowStaleData);
        final HttpUrl url = buildConfigRequest().build();
        // The URL is built before taking the lock, then assigned to the base loader's request
        // field under this instance's monitor, so threads that synchronize on the loader see the
        // assigned value.
        synchronized (this) {
            request = url;
        }
    }

    /**
     * Returns an unbuilt builder so callers can add to it before building; the path becomes
     * assets/woofmoo/home/config.json under whatever base newDeveloperUrlBuilder supplies.
     */
    public static HttpUrl.Builder buildConfigRequest() {
        final HttpUrl.Builder b = WFMUApplication.newDeveloperUrlBuilder();
        b.addPathSegment("assets");
        b.addPathSegment("woofmoo");
        b.addPathSegment("home");
        b.addPathSegment("config.json");
        return b;
    }

    /**
     * The previous-data argument is ignored. The whole body is read into memory as one string and
     * must be a JSON object, otherwise JSONException propagates to the caller.
     */
    @Override
    public HomeData parseBody(final HomeData unused, final ResponseBody body) throws IOException, JSONException {
        final Optional empty = Optional.empty();
        final JSONObject config = new JSONObject(body.string());

        final Configuration configuration = getContext().getResources().getConfiguration();
        final LocaleListCompat locales;
        // LocaleList exists only from API 24; older releases expose the single
        // configuration.locale, so the compat list then has exactly one entry.
        if (Build.VERSION.SDK_INT >= 24) {
            //noinspection UnnecessaryLocalVariable
            final LocaleList localeList = configuration.getLocales();
            locales = LocaleListCompat.wrap(localeList);
        } else {
            //noinspection deprecation
            locales = LocaleListCompat.create(configuration.locale);
        }

        // Tags are produced lazily: each index from 0 to size-1 is mapped to its Locale by
        // IndexedItemGetter, then to a BCP 47 tag by Locale.toLanguageTag.
        final IntStream localeIndices = IntStream.range(0, locales.size());
        final IndexedItemGetter localeGetter = new IndexedItemGetter(locales);
        final IntMapToObj localeIterator = new IntMapToObj<>(localeIndices.iterator(), localeGetter);
        // The concatenation below puts "*" after every device tag, drops nulls and repeats, and
        // freezes the result. For locales fr-FR and en-US it yields [fr-FR, en-US, *]. A tag
        // listed twice keeps its first, higher-ranked position.
        final Function toLanguageTag = (Function<Locale, String>) Locale::toLanguageTag;
        // Add "*" as a fallback
        final List acceptableLanguages = (List) Stream.concat(
                Stream.of(new ObjMap<>(localeIterator, toLanguageTag)),
                Stream.of(new String[]{"*"}))
                .withoutNulls()
                .distinct()
                .collect(Collectors.toUnmodifiableList());

        // First non-null array will win
        final Stream languageStream = Stream.of(acceptableLanguages);
        // optJSONArray gives null when a key is missing or not an array, and the filter skips
        // those. With [fr-FR, en-US, *] and a config holding only en-US and *, fr-FR yields null,
        // en-US wins and * is never looked up.
        final Function toItemsArray = (Function<String, JSONArray>) config::optJSONArray;
        final ObjMap itemsArrays = new ObjMap<>(languageStream.iterator(), toItemsArray);
        final ObjFilter nonNullItemsArrays = new ObjFilter<>(itemsArrays, Predicate.Util.notNull());
        final Optional optItemsArray;
        // Only one element is pulled from the lazy chain, which is what makes the earliest usable
        // language win.
        if (nonNullItemsArrays.hasNext()) {
            optItemsArray = Optional.of(nonNullItemsArrays.next());
        } else {
            optItemsArray = empty;
        }
        final JSONArray itemsArray = (JSONArray) optItemsArray.orElse(null);

        final List<HomeItem> items;
        // No matching array leaves items null rather than empty, so callers see null when no
        // language key held an array.
        if (itemsArray == null) {
            items = null;
        } else {
            final IntStream itemIndices = IntStream.range(0, itemsArray.length());
            // Entries that are not JSON objects become null through optJSONObject and are skipped.
            // Each object is passed to LinkParser.INSTANCE, and any item it maps to null is
            // dropped instead of failing the whole parse.
            final IntFunction toItemObject = index -> itemsArray.optJSONObject(index);
            final IntMapToObj itemObjects = new IntMapToObj<>(itemIndices.iterator(), toItemObject);
            final ObjFilter nonNullItemObjects = new ObjFilter<>(itemObjects, Predicate.Util.notNull());
            final ObjMap parsedItems = new ObjMap<>(nonNullItemObjects, LinkParser.INSTANCE);
            final ObjFilter nonNullItems = new ObjFilter<>(parsedItems, Predicate.Util.notNull());
            // The collector is driven by hand: a container from its supplier, then one accumulator
            // call per surviving item. The finisher is applied if the collector defines one;
            // otherwise the container itself is the result.
            final Collector collector = (Collector) Collectors.toList();
            final Object container = collector.supplier().get();
            while (nonNullItems.hasNext()) {
                collector.accumulator().accept(container, nonNullItems.next());
            }
            final Function finisher = collector.finisher();
            items = (List) (finisher != null ? finisher.apply(container) : container);
        }

        // All three banner values stay null unless a non-empty banner text is found.
        String bannerText = null;
        Integer bannerTextColor = null;
        Integer bannerBackgroundColor = null;

        final JSONObject banner = config.optJSONObject("_banner");
        if (banner != null) {
            // The banner's locale object is keyed by the same tags and searched in the same
            // preference order as the item arrays.
            final JSONObject textTextObj = banner.optJSONObject("locale");
            if (textTextObj != null) {
                // A fresh LazyIterator is needed because the earlier stream over
                // acceptableLanguages has already been consumed; the list itself is reused.
                final LazyIterator languages = new LazyIterator<>(acceptableLanguages);
                final Function toTextObject = (Function<String, JSONObject>) language -> textTextObj.optJSONObject(language);
                final ObjMap textObjects = new ObjMap<>(languages, toTextObject);
                final ObjFilter nonNullTextObjects = new ObjFilter<>(textObjects, Predicate.Util.notNull());
                // Each language object is turned into a string by JsonTextExtractor.INSTANCE.
                // TextUtils.isEmpty is true for both null and an empty string, so a language whose
                // text is missing or empty falls through to the next tag.
                final ObjMap texts = new ObjMap<>(nonNullTextObjects, JsonTextExtractor.INSTANCE);
                final Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
                final ObjFilter nonEmptyTexts = new ObjFilter<>(texts, Predicate.Util.negate(isEmpty));
                Optional optBannerText = empty;
                if (nonEmptyTexts.hasNext()) {
                    optBannerText = Optional.of(nonEmptyTexts.next());
                }
                bannerText = (String) optBannerText.orElse(null);
            }

            // Colours are read only when text was found, so a banner with colours but no text for
            // any acceptable language leaves all three values null. Whatever parseColorOrNull
            // returns for each optString value is stored as is.
            if (bannerText != null) {
                bannerTextColor = ColorUtils.parseColorOrNull(banner.optString("text_color"));
                bannerBackgroundColor = ColorUtils.parseColorOrNull(banner.optString("background_color"));
            }
        }

        return new HomeData(items, bannerText, bannerTextColor, bannerBackgroundColor);
    }

    /**
     * Shared state of a home entry: a title and title resource, plus drawable and colour
     * resources. NewsItem passes a null title with a string resource, while the other kinds pass a
     * title with titleRes 0. The four values are parcelled in a fixed order that the Parcel
     * constructor reads back.
     */
    public static abstract class HomeItem implements Parcelable {
        public final CharSequence title;
        public final int titleRes;
        public final int iconRes;
        public final int colorRes;

        public HomeItem(CharSequence title, int titleRes, int iconRes, int colorRes) {
            this.title = title;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            // getClass is used rather than instanceof, so items of different subclasses are never
            // equal even with identical shared fields. Subclasses call this first and then compare
            // their own fields.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final HomeItem other = (HomeItem) o;
            return Objects.equals(title, other.title)
                    && titleRes == other.titleRes
                    && iconRes == other.iconRes
                    && colorRes == other.colorRes;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the four fields that equals compares, so equal items hash alike.
            return Objects.hash(
                    title,
                    titleRes,
                    iconRes,
                    colorRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // TextUtils.writeToParcel keeps CharSequence styling and accepts a null title, as
            // NewsItem needs; CHAR_SEQUENCE_CREATOR in the Parcel constructor reads it back.
            TextUtils.writeToParcel(title, dest, 0);
            dest.writeInt(titleRes);
            dest.writeInt(iconRes);
            dest.writeInt(colorRes);
        }

        /**
         * Must read in exactly the order writeToParcel writes. Subclass Parcel constructors call
         * this first, so their own reads start after the shared four values.
         */
        public HomeItem(final Parcel in) {
            title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            titleRes = in.readInt();
            iconRes = in.readInt();
            colorRes = in.readInt();
        }

        /**
         * Item kinds, each carrying alternative names in upper case; only TWITTER has one, stored
         * as TWITTER_PROFILE.
         */
        public enum ItemType {
            NEWS,
            TWITTER("twitter_profile"),
            SPOTIFY,
            WEB;

            public final Set<String> aliases;

            /**
             * Aliases are upper-cased with Locale.ROOT so the result does not depend on the device
             * locale; a Turkish locale would otherwise turn i into a dotted capital. Kinds without
             * aliases get the empty set, others an unmodifiable set built by driving the collector
             * by hand.
             */
            ItemType(final String... aliases) {
                final Set<String> resultAliases;
                if (aliases.length == 0) {
                    resultAliases = Collections.emptySet();
                } else {
                    final Stream aliasStream = Stream.of(aliases);
                    final Function toUpperCase = (Function<String, String>) s -> s.toUpperCase(Locale.ROOT);
                    final ObjMap upperCased = new ObjMap<>(aliasStream.iterator(), toUpperCase);
                    final Collector collector = (Collector) Collectors.toUnmodifiableSet();
                    final Object container = collector.supplier().get();
                    while (upperCased.hasNext()) {
                        collector.accumulator().accept(container, upperCased.next());
                    }
                    final Function finisher = collector.finisher();
                    resultAliases = (Set<String>) (finisher != null ? finisher.apply(container) : container);
                }
                this.aliases = resultAliases;
            }
        }
    }

    /**
     * Parse result. items is null when no language key held an array. bannerText is null when no
     * non-empty text was found, and both colours are then null too. Colours are boxed ARGB ints so
     * an absent colour can be null.
     */
    public static final class HomeData {
        public final List<HomeItem> items;
        public final String bannerText;
        public final Integer textColor;
        public final Integer backgroundColor;

        public HomeData(final List<HomeItem> items,
                 @Nullable final String bannerText,
                 @ColorInt final Integer textColor,
                 @ColorInt final Integer backgroundColor) {
            this.items = items;
            this.bannerText = bannerText;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * Link entry with a web icon and the platform's dark green colour; setBreak travels with the
     * URL and takes part in equality, hashing and parcelling.
     */
    public static final class WebItem extends HomeItem {
        public final Uri url;
        public final boolean setBreak;

        public WebItem(final String title,
                final Uri url,
                final boolean bIsSetBreak) {
            super(title, 0, R.drawable.ic_ext_mdi_web_black_24dp, android.R.color.holo_green_dark);
            this.url = url;
            setBreak = bIsSetBreak;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final WebItem other = (WebItem) o;
            return setBreak == other.setBreak
                   && url.equals(other.url);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), url, setBreak);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(url, flags);
            // Parcel.writeBoolean exists only from API 29, so earlier releases store 1 or 0 as an
            // int. The Parcel constructor makes the same SDK test, so writer and reader must stay
            // in step.
            if (Build.VERSION.SDK_INT >= 29) {
                out.writeBoolean(setBreak);
            } else {
                out.writeInt(setBreak ? 1 : 0);
            }
        }

        public WebItem(final Parcel in) {
            super(in);
            // Reads follow write order: shared fields through super, then url, then the flag.
            url = in.readParcelable(Uri.class.getClassLoader());
            //noinspection ConstantConditions
            setBreak = Build.VERSION.SDK_INT >= 29 ? in.readBoolean() : in.readInt() != 0;
        }

        public static final Parcelable.Creator<WebItem> CREATOR = new Parcelable.Creator<WebItem>() {
            public WebItem createFromParcel(Parcel in) {
                return new WebItem(in);
            }

            public WebItem[] newArray(int size) {
                return new WebItem[size];
            }
        };
    }

    /**
     * Spotify entry holding a URI and an ID. Both are parcelled after the shared fields, uri
     * first, and the Parcel constructor reads them in that order.
     */
    public static final class SpotifyItem extends HomeItem {
        public final Uri uri;
        public final String spotifyId;

        public SpotifyItem(final String title,
                    final String spotifyId,
                    final Uri uri) {
            super(title, 0, R.drawable.ic_ext_mdi_spotify_black_24dp, R.color.spotify_green);
            this.spotifyId = spotifyId;
            this.uri = uri;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final SpotifyItem other = (SpotifyItem) o;
            return Objects.equals(uri, other.uri) && spotifyId.equals(other.spotifyId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), uri, spotifyId);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(uri, flags);
            out.writeString(spotifyId);
        }

        public SpotifyItem(final Parcel in) {
            super(in);
            uri = in.readParcelable(Uri.class.getClassLoader());
            spotifyId = in.readString();
        }

        public static final Parcelable.Creator<SpotifyItem> CREATOR = new Parcelable.Creator<SpotifyItem>() {
            public SpotifyItem createFromParcel(Parcel in) {
                return new SpotifyItem(in);
            }

            public SpotifyItem[] newArray(int size) {
                return new SpotifyItem[size];
            }
        };
    }

    /**
     * Fixed news entry with no literal title, only the title_news string resource. It adds no
     * fields, so the inherited writeToParcel and super(in) cover it.
     */
    public static final class NewsItem extends HomeItem {
        public NewsItem() {
            super(null, R.string.title_news, R.drawable.ic_ext_mdi_bullhorn_black_24dp, R.color.home_news);
        }

        public NewsItem(final Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
            public NewsItem createFromParcel(Parcel in) {
                return new NewsItem(in);
            }

            public NewsItem[] newArray(int size) {
                return new NewsItem[size];
            }
        };
    }

    /**
     * Twitter entry with a handle and an optional numeric user ID; both take part in equality and
     * are parcelled after the shared fields.
     */
    public static final class TwitterItem extends HomeItem implements Parcelable {
        public final String handle;
        public final Integer userId;

        public TwitterItem(final String title,
                    final String handle,
                    final Integer userId) {
            super(title, 0, R.drawable.ic_ext_twitter_logo_blue_24dp, R.color.twitter_blue);
            this.handle = handle;
            this.userId = userId;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final TwitterItem other = (TwitterItem) o;
            return Objects.equals(handle, other.handle)
                    && Objects.equals(userId, other.userId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), handle, userId);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeString(handle);
            // A presence byte precedes the int because userId may be null: null writes just 0,
            // while 42 writes 1 then 42. The reader checks that byte before reading an int.
            if (userId == null) {
                out.writeByte((byte) 0);
            } else {
                out.writeByte((byte) 1);
                out.writeInt(userId);
            }
        }

        public TwitterItem(final Parcel in) {
            super(in);
            handle = in.readString();
            userId = in.readByte() == 0 ? null : in.readInt();
        }

        public static final Parcelable.Creator<TwitterItem> CREATOR = new Parcelable.Creator<TwitterItem>() {
            public TwitterItem createFromParcel(Parcel in) {
                return new TwitterItem(in);
            }

            public TwitterItem[] newArray(int size) {
                return new TwitterItem[size];
            }
        };
    }
}

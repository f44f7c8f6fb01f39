/*
 * Supplies the pages of a detail pager for one played item. The constructor stores the item's
 * metadata and picks which segments apply, and getItem turns each segment into a fragment whose
 * arguments carry that metadata. LASTFM is always present. DISCOGS needs a title and, for a set
 * break, a non-empty album or artist. SPOTIFY needs the same plus stored Spotify tokens. The
 * chosen segments are kept in enum order, so positions, page titles, fragment classes and item ids
 * all index one array.
 */
package app.detail;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import app.json.SpotifyAuth;

import app.collection.DiscogsSearchFragment;

import app.dialog2.CarouselAdapter;

import app.nowplaying.info.SegmentLastfmFragment;

import app.spotify.search.SpotifySearchFragment;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import com.annimon.stream.Stream;

import androidx.fragment.app.FragmentManager;

public final class SegmentPagerAdapter extends CarouselAdapter
{
    /**
     * Held weakly so the adapter does not keep a context alive; getPageTitle returns null once it
     * has been collected.
     */
    public final WeakReference<Context> contextRef;
    /**
     * May be null; the constructor then asks SpotifyAuth for a connected account through the
     * context instead of loading tokens from these preferences.
     */
    public final SharedPreferences prefs;
    public final Uri imageUri;
    public final CharSequence title;
    public final CharSequence album;
    public final CharSequence artist;
    /**
     * True for a set-break item; then the DISCOGS and SPOTIFY pages also need a non-empty album or
     * artist besides the title.
     */
    public final boolean setBreak;
    public final Duration startOffset;
    public final Duration duration;
    public final CharSequence label;
    public final Integer year;
    public final CharSequence comments;
    public final boolean isNew;
    public final Instant datePlayed;
    public final CharSequence showTitle;
    public final CharSequence showSubtitle;
    public final Instant showDatePublished;

    /**
     * Segments shown, in ascending ordinal order; pager position i shows segments[i].
     */
    public final Segment[] segments;

    public SegmentPagerAdapter(FragmentManager fm, Context context, SharedPreferences prefs,
                               Uri imageUri, CharSequence title, CharSequence album, CharSequence artist,
                               boolean itemSetBreak, Duration offset, Duration duration, CharSequence label,
                               Integer year, CharSequence comments, boolean isNew, Instant datePlayed,
                               CharSequence showTitle, CharSequence showSubtitle, Instant showDatePublished)
    {
        super(fm);
        contextRef = new WeakReference<>(context);
        this.prefs = prefs;
        this.imageUri = imageUri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.setBreak = itemSetBreak;
        startOffset = offset;
        this.duration = duration;
        this.label = label;
        this.year = year;
        this.comments = comments;
        this.isNew = isNew;
        this.datePlayed = datePlayed;
        this.showTitle = showTitle;
        this.showSubtitle = showSubtitle;
        this.showDatePublished = showDatePublished;

        // LASTFM is added unconditionally, so getCount is never below one.
        final EnumSet<Segment> segments = EnumSet.of(Segment.LASTFM);
        // Must come after the field assignments above, since hasDiscogsInfo reads title, setBreak,
        // album and artist from the fields.
        if (hasDiscogsInfo())
            segments.add(Segment.DISCOGS);
        // Same text test as hasDiscogsInfo, applied to the constructor arguments. Example: title
        // "Intro", set break true, album and artist both empty fails here, so only LASTFM is
        // shown.
        if (!TextUtils.isEmpty(title) &&
            (!itemSetBreak || Stream.of(album, artist).anyMatch(NonEmptyTextPredicate.INSTANCE))) {
            // Tokens are checked only when the text test passes; without preferences the check
            // falls back to a connected-account lookup.
            final boolean hasTokens = prefs == null
                ? SpotifyAuth.hasConnectedAccount(context)
                : SpotifyAuth.loadTokens(context, prefs) != null;
            if (hasTokens)
                segments.add(Segment.SPOTIFY);
        }

        // Sorting by natural enum order fixes the pages as LASTFM, DISCOGS, SPOTIFY, skipping
        // absent ones; without DISCOGS, SPOTIFY sits at position 1.
        this.segments = Stream.of(segments)
                           .sorted()
                           .toArray(Segment[]::new);
    }

    @Override
    public int getCount() {
        return segments.length;
    }

    @Override
    public int getItemPosition(Object item)
    {
        // Matches by fragment class, so any fragment of a segment's class maps to that segment's
        // current position.
        for (int i = 0, len = segments.length; i < len; ++i) {
            if (segments[i].fragmentClass.isInstance(item))
                return i;
        }

        // no segment shows this fragment any more
        return -2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        final Context context = contextRef.get();
        if (context == null)
            return null;

        // The title comes from the segment's string resource, resolved through the still-live
        // context.
        return context.getText(segments[position].titleRes);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (segments[position]) {
            case LASTFM: {
                // Each optional value is put only when non-null, so the fragment sees a missing
                // value as an absent key; the two booleans are always present.
                final Bundle args = new Bundle(15);
                args.putBoolean("SET_BREAK", setBreak);
                args.putBoolean("NEW", isNew);
                if (imageUri != null)
                    args.putParcelable("IMAGE_URI", imageUri);
                if (title != null)
                    args.putCharSequence("SEGMENT_TITLE", title);
                if (album != null)
                    args.putCharSequence("ALBUM", album);
                if (artist != null)
                    args.putCharSequence("ARTIST", artist);
                if (startOffset != null)
                    args.putSerializable("START_OFFSET", startOffset);
                if (duration != null)
                    args.putSerializable("DURATION", duration);
                if (label != null)
                    args.putCharSequence("LABEL", label);
                if (year != null)
                    args.putInt("YEAR", year);
                if (comments != null)
                    args.putCharSequence("COMMENTS", comments);
                if (datePlayed != null)
                    args.putSerializable("DATE_PLAYED", datePlayed);
                if (showTitle != null)
                    args.putCharSequence("SHOW_TITLE", showTitle);
                if (showSubtitle != null)
                    args.putCharSequence("SHOW_SUBTITLE", showSubtitle);
                if (showDatePublished != null)
                    args.putSerializable("SHOW_DATE_PUBLISHED", showDatePublished);
                final Fragment fragment = new SegmentLastfmFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case DISCOGS: {
                // The search fragments take plain strings, so CharSequence values are converted
                // with toString, which drops any styling spans.
                final String title = this.title != null ? this.title.toString() : null;
                final String artist = this.artist != null ? this.artist.toString() : null;
                final Bundle args = new Bundle(4);
                if (title != null)
                    args.putString("TITLE", title);
                if (artist != null)
                    args.putString("ARTIST", artist);
                if (year != null)
                    args.putInt("YEAR", year);
                final Fragment fragment = new DiscogsSearchFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case SPOTIFY: {
                final String title = this.title != null ? this.title.toString() : null;
                final String artist = this.artist != null ? this.artist.toString() : null;
                final String album = this.album != null ? this.album.toString() : null;
                final Bundle args = new Bundle(4);
                if (title != null)
                    args.putString("TITLE", title);
                if (artist != null)
                    args.putString("ARTIST", artist);
                if (album != null)
                    args.putString("ALBUM", album);
                if (year != null)
                    args.putInt("YEAR", year);
                final Fragment fragment = new SpotifySearchFragment();
                fragment.setArguments(args);
                return fragment;
            }
        }

        // Reached only if a Segment constant has no case above.
        throw new IllegalStateException();
    }

    @Override
    public long getItemId(int position)
    {
        // The ordinal ties an id to its segment rather than to its position, so SPOTIFY keeps id 2
        // whether it sits at position 1 or 2.
        return segments[position].ordinal();
    }

    /**
     * True when the title is non-empty and either the item is not a set break or the album or
     * artist has text. The constructor uses it to decide on the DISCOGS segment.
     */
    public boolean hasDiscogsInfo() {
        return !TextUtils.isEmpty(title) &&
            (!setBreak || Stream.of(album, artist).anyMatch(NonEmptyCharSequencePredicate.INSTANCE));
    }

    /**
     * Each constant pairs a page's title, icon and colour resources with the fragment class that
     * getItemPosition uses to recognise its pages; declaration order is the page order.
     */
    public enum Segment {
        LASTFM(R.string.title_segment_lastfm, R.drawable.ic_ext_mdi_lastfm_black_24dp, R.color.lastfm_red,
               SegmentLastfmFragment.class),
        DISCOGS(R.string.title_segment_discogs, R.drawable.ic_ext_discogs_vinyl_record_mark_black_20dp, 0,
                DiscogsSearchFragment.class),
        SPOTIFY(R.string.title_segment_spotify, R.drawable.ic_ext_mdi_spotify_black_24dp, R.color.spotify_green,
                SpotifySearchFragment.class);


        public final int titleRes;
        public final int iconRes;
        public final int colorRes;
        public final Class<? extends Fragment> fragmentClass;

        Segment(int titleRes, int iconRes, int colorRes, Class<? extends Fragment> fragmentClass) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.fragmentClass = fragmentClass;
        }
    }
}

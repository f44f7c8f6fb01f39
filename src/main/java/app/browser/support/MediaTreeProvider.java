/*
 * Builds the browse tree and the search results the media browser service serves. The loaders run
 * synchronously here, so the static channel, show and episode streams block. Each result is mapped
 * to a description by a mapper that gets this provider, for its icon flags and paints, and is then
 * wrapped as a media item. loadChildren picks the branch by matching the parent id against
 * uriMatcher and falls back to the root's two folders; search concatenates channels, shows and
 * recent episodes in that order.
 */
package app.browser.support;

import android.content.Context;
import android.content.UriMatcher;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveProgramsLoader;
import app.feed2.ChannelListParser;
import app.feed2.ScheduleLoader;
import app.util2.ThreeTenParcelables;

import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * The media browser tree of the playback service: the root, the channels, the archive's shows
 * and each show's episodes. The media ids below the root are uris that {@link #uriMatcher}
 * matches; a show's is {@code show://wfmu.org/<showId>}.
 */
public final class MediaTreeProvider {
    public static final String AUTHORITY = "wfmu.org";
    public static final int MATCH_CHANNELS = 1;
    public static final int MATCH_SHOWS = 2;
    public static final int MATCH_SHOW = 3;
    public static final String CHANNELS_ID = "browse://" + AUTHORITY + "/channels";
    public static final String SHOWS_ID = "browse://" + AUTHORITY + "/shows";

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The fixed nodes come first, since the matcher takes the first child that matches.
        uriMatcher.addURI(AUTHORITY, "channels", MATCH_CHANNELS);
        uriMatcher.addURI(AUTHORITY, "shows", MATCH_SHOWS);
        // The wildcard takes any single path segment, so any other one-segment id under the
        // authority is read as a show id.
        uriMatcher.addURI(AUTHORITY, "*", MATCH_SHOW);
    }

    public static final DateTimeFormatter dateTitleFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);
    public static final DateTimeFormatter dateSubtitleFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    /**
     * Month headings use the full month name and a four-digit year, in the default locale.
     */
    public static final DateTimeFormatter groupFormatter = DateTimeFormatter.ofPattern("MMMM yyyy");

    /** A channel's resource logo becomes its icon bitmap. */
    public boolean useResourceIcons = true;
    /** A channel's logo or art uri becomes its icon uri. */
    public boolean useArtUris = true;
    /** An episode of a show carries a circle with its day of the month as icon. */
    public boolean showIcons = true;
    /** The paints of the day circles, made on the first one drawn. */
    public Paint circlePaint;
    public Paint textPaint;

    /**
     * The heading a show is listed under: the first letter of its sort title, or of its title
     * when it has none, one heading for all digits.
     */
    public CharSequence getGroupTitle(Context context, String sortTitle, String title) {
        // An empty sort title falls back to the title; when both are empty, the unknown heading is
        // used.
        final String name = TextUtils.isEmpty(sortTitle) ? title : sortTitle;
        if (TextUtils.isEmpty(name)) {
            return context.getText(R.string.title_unknown);
        }
        // Works on code points rather than chars, so a letter outside the basic plane stays whole;
        // for example "beatles" gives "B" and "4 Hero" gives the digit heading.
        final int codePoint = name.codePointAt(0);
        return Character.isDigit(codePoint) ? context.getText(R.string.title_section_beginning_with_digit)
            : new String(Character.toChars(Character.toUpperCase(codePoint)));
    }

    public static Stream<ChannelListParser.Channel> channels(Context context) {
        // A loader that returns null yields an empty stream instead of an exception.
        return Stream.ofNullable((List<ChannelListParser.Channel>) new ChannelListParser(context, true).loadInBackground());
    }

    public static Stream<ScheduleLoader.Show> shows(Context context) {
        return Stream.ofNullable((List<ScheduleLoader.Show>) new ArchiveProgramsLoader(context).loadInBackground());
    }

    /**
     * The episodes of the show, or the archive's recent ones for a null show, newest first.
     */
    public static Stream<ArchiveEpisodeLoader.Episode> episodes(Context context, String showId) {
        // Sorted descending by the MediaIdExtractor key, so the largest key comes first.
        return Stream.ofNullable((List<ArchiveEpisodeLoader.Episode>) (showId == null ? new ArchiveEpisodeLoader(context)
                : new ArchiveEpisodeLoader(context, showId)).loadInBackground())
            .sorted(Collections.reverseOrder(ComparatorCompat.comparing(MediaIdExtractor.INSTANCE)));
    }

    /**
     * What a search finds: the channels, the archive's shows and its recent episodes whose
     * titles, or for a show its DJs, hold the query, each kind under its own heading.
     */
    public List<MediaBrowserCompat.MediaItem> search(Context context, String query) {
        // Channels get the channels heading and the media item icon size; a channel whose
        // description comes back null is dropped by withoutNulls.
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(channels(context)
            .filter(new TitleMatchPredicate(query))
            .map(new MediaDescriptionBuilder(this, context.getString(R.string.title_navigation_channels), context,
                context.getResources().getDimensionPixelSize(R.dimen.media_item_icon_size)))
            .withoutNulls()
            .map(MediaItemMapper2.INSTANCE)
            .toList());
        // Shows are matched by SearchFilter and listed under the archive heading.
        items.addAll(shows(context)
            .filter(new SearchFilter(query))
            .map(new MediaItemDescriptionMapper(this, context, context.getString(R.string.title_navigation_archive)))
            .map(MediaItemMapper.INSTANCE)
            .toList());
        // Episodes are searched only in the archive's recent list (a null show id), not in every
        // show, and carry the episodes heading.
        items.addAll(episodes(context, null)
            .filter(new ValueMatchesFilter(query))
            .map(new MediaItemDescriptionMapper2(this, ThreeTenParcelables.getDefaultZone(), null, context,
                context.getString(R.string.title_episodes), new ArrayMap(), context.getResources()))
            .map(MediaItemMapper2.INSTANCE)
            .toList());
        return items;
    }

    /**
     * The children of a node: the root's are the channels and the archive's shows, as folders.
     * Called off the main thread, since the channels, shows and episodes are loaded.
     */
    public List<MediaBrowserCompat.MediaItem> loadChildren(Context context, String parentId) {
        // Ids that match no pattern fall through to the default branch, where only the root id
        // yields children.
        final Uri uri = Uri.parse(parentId);
        switch (uriMatcher.match(uri)) {
            case MATCH_CHANNELS: {
                final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.media_item_icon_size);
                // Same pipeline as in search, but with a null heading.
                return channels(context)
                    .map(new MediaDescriptionBuilder(this, null, context, iconSize))
                    .withoutNulls()
                    .map(MediaItemMapper2.INSTANCE)
                    .toList();
            }
            case MATCH_SHOWS:
                return shows(context)
                    .map(new MediaItemDescriptionMapper(this, context, null))
                    .map(MediaItemMapper.INSTANCE)
                    .toList();
            case MATCH_SHOW: {
                // Under the month of the slot; each day's circle is drawn once.
                final String showId = uri.getLastPathSegment();
                return episodes(context, showId)
                    .map(new MediaItemDescriptionMapper2(this, ThreeTenParcelables.getDefaultZone(), showId, context,
                        null, new ArrayMap(), context.getResources()))
                    .map(MediaItemMapper2.INSTANCE)
                    .toList();
            }
            default:
                // Any unmatched id other than the root gets an empty list rather than an error.
                if (!PlayerMediaBrowserService.ROOT_ID.equals(parentId)) {
                    return Collections.emptyList();
                }
                // The root's two children carry CHANNELS_ID and SHOWS_ID, which lead back into the
                // first two cases when they are browsed.
                return Stream.of(
                        new MediaDescriptionCompat.Builder().setMediaId(CHANNELS_ID)
                            .setTitle(context.getText(R.string.title_navigation_channels)).build(),
                        new MediaDescriptionCompat.Builder().setMediaId(SHOWS_ID)
                            .setTitle(context.getText(R.string.title_navigation_archive)).build())
                    .map(MediaItemMapper.INSTANCE)
                    .toList();
        }
    }
}

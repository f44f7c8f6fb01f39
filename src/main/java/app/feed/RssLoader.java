/*
 * Parses an RSS channel of archived episodes into an unmodifiable list of
 * ArchiveEpisodeLoader.Episode objects. parse walks the children of the channel element and checks
 * for cancellation at each start tag. For each item it gathers link, title and pubDate, plus the
 * episode, archive and programTitle elements of a custom namespace. An item is kept only when it
 * has a link, a parsable pubDate and numeric show and archive query parameters on that link. Its
 * DJ name and program title may then come from the first title pattern that matches and passes the
 * DJ blacklist, and links missing from the feed are built from the show id.
 */
package app.feed;

import android.content.Context;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ExcludedDjFilter;
import app.feed2.SegmentsParser;
import app.feed2.ShowFeedMapper;
import app.util.AppHelpers;
import app.util2.ThreeTenParcelables;

import com.einzelcode.woofmoo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.threeten.bp.format.DateTimeParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.google.code.regexp.Matcher;
import okhttp3.HttpUrl;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public abstract class RssLoader<T> extends XmlLoader {

    public RssLoader(Context context, HttpUrl request) {
        super(context, request);
    }

    @Override
    public Object parse(XmlPullParser pull) throws IOException, XmlPullParserException {
        // The parser must sit on the root rss start tag, where XmlLoader's nextTag leaves it, and
        // channel must be its first child element.
        pull.require(XmlPullParser.START_TAG, null, "rss");
        pull.nextTag();
        pull.require(XmlPullParser.START_TAG, null, "channel");

        final ArrayList<ArchiveEpisodeLoader.Episode> items = new ArrayList<>();
        // Stops at the channel end tag; whatever follows it, including the rss end tag, is left
        // unread.
        while (pull.next() != XmlPullParser.END_TAG) {
            if (pull.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (isLoadInBackgroundCanceled()) {
                // Thrown rather than returned, so AsyncTaskLoader treats the load as cancelled
                // instead of delivering a partial list.
                throw new OperationCanceledException();
            }

            switch (pull.getName()) {
                case "item": {
                    // Item parsing requires this loader to be an ArchiveEpisodeLoader; its
                    // zonedFormatter caches the EDT formatter across items.
                    final ArchiveEpisodeLoader loader = (ArchiveEpisodeLoader) this;
                    pull.require(XmlPullParser.START_TAG, null, "item");

                    String programTitle = null;
                    Instant startDate = null;
                    String title = null;
                    Uri segmentsUri = null;
                    Uri infoUri = null;
                    Uri link = null;
                    Instant pubDate = null;
                    String description = null;

                    // nextText leaves the parser on a child's end tag, so next() moves on to the
                    // following sibling; the loop ends at the first END_TAG it reaches.
                    while (pull.next() != XmlPullParser.END_TAG) {
                        if (pull.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        final String tag = pull.getName();
                        switch (tag) {
                            case "pubDate": {
                                String text = pull.nextText();
                                DateTimeFormatter formatter;
                                // The RFC 1123 formatter reads GMT or a numeric offset, not the
                                // EDT abbreviation, so a text ending in EDT is rewritten to end in
                                // -0400. The formatter carrying the default zone is built once per
                                // loader.
                                if (Pattern.compile("EDT$").matcher(text).find()) {
                                    // dates given in EDT are parsed with an explicit zone
                                    if (loader.zonedFormatter == null) {
                                        loader.zonedFormatter = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ThreeTenParcelables.getDefaultZone());
                                    }
                                    formatter = loader.zonedFormatter;
                                    text = text.replaceFirst("EDT$", "-0400");
                                } else {
                                    formatter = DateTimeFormatter.RFC_1123_DATE_TIME;
                                }
                                try {
                                    pubDate = formatter.parse(text, Instant::from);
                                } catch (DateTimeParseException ignored) {}
                                break;
                            }
                            case "link":
                                try {
                                    link = Uri.parse(pull.nextText());
                                } catch (NullPointerException ignored) {}
                                break;
                            case "title":
                                title = pull.nextText();
                                break;
                            default:
                                // getNamespace returns the empty string when namespace processing
                                // is off, so these elements are read only if
                                // shouldProcessNamespaces returns true; elements of other
                                // namespaces are skipped.
                                if (pull.getNamespace().equals("http://kenzodb.com/")) {
                                    switch (tag) {
                                        case "episode": {
                                            pull.require(XmlPullParser.START_TAG, "http://kenzodb.com/", "episode");
                                            String descriptionText = null;
                                            // Cleared first, so a second episode element in one
                                            // item cannot keep values from the first.
                                            startDate = null;
                                            infoUri = null;
                                            while (pull.next() != XmlPullParser.END_TAG) {
                                                if (pull.getEventType() != XmlPullParser.START_TAG) {
                                                    continue;
                                                }
                                                if (!pull.getNamespace().equals("http://kenzodb.com/")) {
                                                    AppHelpers.skipCurrentTag(pull);
                                                    continue;
                                                }
                                                switch (pull.getName()) {
                                                    case "startDate":
                                                        try {
                                                            // unixTimestamp is in epoch seconds; a missing or
                                                            // non-numeric attribute makes parseLong throw,
                                                            // leaving startDate null so pubDate serves as the
                                                            // start.
                                                            startDate = Instant.ofEpochSecond(Long.parseLong(
                                                                    pull.getAttributeValue(null, "unixTimestamp")));
                                                        } catch (NumberFormatException ignored) {}
                                                        AppHelpers.skipCurrentTag(pull);
                                                        break;
                                                    case "description":
                                                        descriptionText = pull.nextText();
                                                        break;
                                                    case "info":
                                                        try {
                                                            // A missing url attribute makes Uri.parse throw on
                                                            // null, leaving infoUri null.
                                                            infoUri = Uri.parse(pull.getAttributeValue(null, "url"));
                                                        } catch (NullPointerException ignored) {}
                                                        AppHelpers.skipCurrentTag(pull);
                                                        break;
                                                    default:
                                                        AppHelpers.skipCurrentTag(pull);
                                                        break;
                                                }
                                            }
                                            // Trimmed before emptyToNull, so text made only of
                                            // whitespace is handled as empty.
                                            description = descriptionText == null
                                                    ? null
                                                    : AppHelpers.emptyToNull(descriptionText.trim());
                                            break;
                                        }
                                        case "archive": {
                                            pull.require(XmlPullParser.START_TAG, "http://kenzodb.com/", "archive");
                                            String segmentsUrl = null;
                                            while (pull.next() != XmlPullParser.END_TAG) {
                                                if (pull.getEventType() != XmlPullParser.START_TAG) {
                                                    continue;
                                                }
                                                if (pull.getName().equals("segments")) {
                                                    // Each segments child overwrites the last, so the
                                                    // final one wins; every child, matched or not, is
                                                    // then skipped.
                                                    segmentsUrl = pull.getAttributeValue(null, "url");
                                                }
                                                AppHelpers.skipCurrentTag(pull);
                                            }
                                            // Reset before parsing, so an archive element without
                                            // segments clears an earlier value; Uri.parse(null)
                                            // throws and is caught.
                                            segmentsUri = null;
                                            try {
                                                segmentsUri = Uri.parse(segmentsUrl);
                                            } catch (NullPointerException ignored) {}
                                            break;
                                        }
                                        case "programTitle":
                                            programTitle = pull.nextText();
                                            break;
                                        default:
                                            AppHelpers.skipCurrentTag(pull);
                                            break;
                                    }
                                } else {
                                    AppHelpers.skipCurrentTag(pull);
                                }
                                break;
                        }
                    }

                    ArchiveEpisodeLoader.Episode item = null;
                    // Items lacking a link or pubDate are skipped silently.
                    if (link != null && pubDate != null) {
                        int showId = 0;
                        int archiveId = 0;
                        boolean hasIds;
                        try {
                            // Trailing non-digits are stripped before parsing, so show=4521x gives
                            // 4521, while 12a3 or a value of only letters still fails. A missing
                            // parameter yields null and a NullPointerException; either failure
                            // drops the item.
                            showId = Integer.parseInt(link.getQueryParameter("show").replaceAll("[^0-9]+$", ""));
                            archiveId = Integer.parseInt(link.getQueryParameter("archive")
                                    .replaceAll("[^0-9]+$", ""));
                            hasIds = true;
                        } catch (NumberFormatException | NullPointerException e) {
                            hasIds = false;
                        }

                        if (hasIds) {
                            String djName;
                            if (title != null) {
                                // the named groups of the first allowed title match supply
                                // the DJ name and the program title
                                Set blacklist = Stream.of(loader.getContext().getResources()
                                        .getStringArray(R.array.archived_episode_dj_name_blacklist))
                                        .filterNot(TextUtils::isEmpty).collect(Collectors.toUnmodifiableSet());
                                // Each PROGRAMS pattern is mapped to a Matcher by
                                // ShowFeedMapper(title). The iterator chain is lazy, so patterns
                                // after the first allowed match are never tried.
                                Stream patterns = Stream.of(ArchiveEpisodeLoader.PROGRAMS);
                                ObjMap matchers = new ObjMap<>(patterns.iterator(), new ShowFeedMapper(title));
                                ObjFilter found = new ObjFilter<>(matchers, (Predicate<Matcher>) Matcher::find);
                                // Matches that ExcludedDjFilter rejects against the blacklist are
                                // dropped before the first one is taken.
                                ObjFilter allowed = new ObjFilter<>(found, new ExcludedDjFilter(blacklist));
                                Optional first;
                                if (allowed.hasNext()) {
                                    Object match = allowed.next();
                                    first = Optional.of(match);
                                } else {
                                    first = Optional.empty();
                                }
                                // With no allowed match, groups is null, djName stays null and the
                                // programTitle read from the feed is kept.
                                List groups = (List) (!first.isPresent()
                                        ? Optional.empty()
                                        : Optional.ofNullable(((Matcher) first.orElse(null)).namedGroups())).orElse(null);
                                if (groups != null) {
                                    Iterator iterator = groups.iterator();
                                    djName = null;
                                    while (iterator.hasNext()) {
                                        for (Map.Entry entry : (Set<Map.Entry>) ((Map) iterator.next()).entrySet()) {
                                            String value = (String) entry.getValue();
                                            String key = (String) entry.getKey();
                                            // Only the group names djName and programTitle are
                                            // accepted; any other name throws
                                            // IllegalStateException and fails the whole parse.
                                            // Later maps overwrite earlier values.
                                            switch (key) {
                                                case "djName":
                                                    djName = value;
                                                    break;
                                                case "programTitle":
                                                    // A title match overrides the programTitle element
                                                    // read from the feed.
                                                    programTitle = value;
                                                    break;
                                                default:
                                                    throw new IllegalStateException();
                                            }
                                        }
                                    }
                                } else {
                                    djName = null;
                                }
                            } else {
                                djName = null;
                            }

                            // Links absent from the feed are derived from the show id, through
                            // SegmentsParser and ArchiveEpisodeLoader's playlist builder.
                            Uri segments = segmentsUri == null
                                    ? Uri.parse(SegmentsParser.buildStarttimesRequest(showId).build().toString())
                                    : segmentsUri;
                            Uri info = infoUri == null
                                    ? Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(showId).build().toString())
                                    : infoUri;
                            // The episode element's startDate is preferred; pubDate fills in when
                            // it was absent or unparsable.
                            Instant start = startDate == null ? pubDate : startDate;
                            item = new ArchiveEpisodeLoader.Episode(archiveId, showId, link, pubDate,
                                    programTitle, description, djName, segments, info, start);
                        }
                    }

                    if (item == null) {
                        break;
                    }
                    items.add(item);
                    break;
                }
                default:
                    AppHelpers.skipCurrentTag(pull);
                    break;
            }
        }

        // Trimmed and wrapped, so consumers get an unmodifiable list without spare capacity; a
        // channel with no usable items gives an empty list, not null.
        items.trimToSize();
        return Collections.unmodifiableList(items);
    }
}

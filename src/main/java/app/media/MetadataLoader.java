/*
 * Fetches a show's archive playlist page in the background and builds one Episode from it, which
 * is delivered in a Result along with savedState. The first argument pair gives the show id and an
 * optional page URL. The page loader reads inline scripts (only while trackNumber is unknown),
 * og:title and og:description. The track number comes from an accuflashlink call in a script, the
 * titles from the first title pattern matching og:title, and the date from the text after "from"
 * in og:description.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Parcelable;
import android.util.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.format.DateTimeParseException;

import app.datetime.DateFormats;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import task.ContextTask;
import app.util2.ThreeTenParcelables;
import app.feed.HtmlPreviewLoader;

import okhttp3.HttpUrl;

import com.annimon.stream.operator.ObjMap;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class MetadataLoader extends ContextTask<Pair<Integer, Object>, Void, MetadataLoader.Result> {

    /**
     * The track is null when no track number could be found; extra is the task's savedState,
     * passed through unchanged.
     */
    public static final class Result {

        public final ArchiveEpisodeLoader.Episode track;

        public final Parcelable extra;

        public Result(ArchiveEpisodeLoader.Episode track, Parcelable extra) {
            this.track = track;
            this.extra = extra;
        }

    }

    /**
     * Group 2 is the second quoted run of digits, accepted in either double or single quotes; for
     * a script starting accuflashlink("12", "345") it gives 345. Because the pattern starts with ^
     * and sets no MULTILINE flag, find() only matches a call at the very start of the script text.
     */
    public static final Pattern accuflashLinkPattern = Pattern
            .compile("^accuflashlink\\(\\s*[\"\\x27](\\d+)[\"\\x27]\\s*,\\s*[\"\\x27](\\d+)[\"\\x27].*\\).*");

    public static final List<com.google.code.regexp.Pattern> titlePatterns;

    static {
        // The patterns go from most to least specific. For "Live: Night Set with DJ X" the first
        // one yields description "Live", programTitle "Night Set" and djName "DJ X", and the last
        // one matches any text that is not empty.
        Stream sources = Stream.of(new String[] {
                "^(?<description>.+): (?<programTitle>.+) with\\s+(?<djName>.+)$",
                "^(?<description>.+): (?<programTitle>.+)$",
                "^(?<programTitle>.+) with\\s+(?<djName>.+)$",
                "^(?<programTitle>.+)" });
        Function compile = (Function<String, com.google.code.regexp.Pattern>) com.google.code.regexp.Pattern::compile;
        Iterator iterator = new ObjMap<>(sources.iterator(), compile);
        // Collect the compiled patterns into a list
        Collector collector = (Collector) Collectors.toUnmodifiableList();
        Object container = collector.supplier().get();
        while (iterator.hasNext()) {
            collector.accumulator().accept(container, iterator.next());
        }
        Function finisher = collector.finisher();
        titlePatterns = (List) (finisher != null ? finisher.apply(container) : container);
    }

    /**
     * Since matches() must cover the whole text and the leading .* is greedy, the group holds
     * whatever follows the last "from" plus whitespace.
     */
    public static final Pattern fromPattern = Pattern.compile(".*from\\s+(.+)$");

    /**
     * Handed to the page loader as its fallbackHeaders.
     */
    public CacheControl cookies;

    public Parcelable savedState;

    /**
     * If this is set before the task runs, the script lookup is skipped and this number is used as
     * is.
     */
    public Integer trackNumber;

    public MetadataLoader(Context context, CancellationSignal cancel) {
        super(context, cancel);
    }

    @Override
    public Result doInBackground(
            Pair<Integer, Object>[] args) {
        final Optional empty = Optional.empty();
        int argCount = args.length;
        Context context = getContext();
        if (context != null) {
            // Only the first pair is read; its first value is the show id, also used to build
            // every URI below.
            Integer withShowId = args[0].first;
            int showId = withShowId.intValue();
            Object archiveUrl = args[0].second;

            HttpUrl trackPlaylistUrl;
            // The URL may be a HttpUrl, any object whose text HttpUrl.parse can parse, or null for the show's
            // default playlist page.
            if (archiveUrl instanceof HttpUrl) {
                trackPlaylistUrl = (HttpUrl) archiveUrl;
            } else if (archiveUrl != null) {
                trackPlaylistUrl = HttpUrl.parse(archiveUrl.toString());
                // Text that HttpUrl.parse cannot parse fails the task instead of falling back to the
                // default page.
                if (trackPlaylistUrl == null) throw new IllegalArgumentException();
            } else {
                trackPlaylistUrl = ArchiveEpisodeLoader.showPlaylistBuilder(showId).build();
            }
            HtmlPreviewLoader gelManifest =
                    new HtmlPreviewLoader(context, false, trackPlaylistUrl);
            gelManifest.fallbackHeaders = cookies;
            gelManifest.firstOnly = false;
            // A null selector is dropped, so the positions shift: while trackNumber is null,
            // og:title sits at index 1, and at index 0 once it is known. Later lookups go through
            // names.indexOf for this reason.
            List<String> names = Stream
                    .of(new String[] {
                        (trackNumber == null) ? "script:not([src])" : null,
                        "meta[property=og:title]",
                        "meta[property=og:description]" })
                    .withoutNulls()
                    .collect(Collectors.toUnmodifiableList());
            // The loader gets its own copy of the selector list
            List selectors;
            if (names != null) {
                Collector collector = (Collector) Collectors.toList();
                Object container = collector.supplier().get();
                Iterator iterator = names.iterator();
                while (iterator.hasNext()) {
                    collector.accumulator().accept(container, iterator.next());
                }
                Function finisher = collector.finisher();
                selectors = (List) (finisher != null ? finisher.apply(container) : container);
            } else {
                selectors = null;
            }
            gelManifest.selectors = selectors;
            HtmlPreviewLoader.PreviewResult playlist = gelManifest.loadInBackground();
            // After cancellation nothing is delivered and the task returns null.
            if (!isCanceled()) {
                if (trackNumber == null && playlist != null) {
                    int index = names.indexOf("script:not([src])");
                    // elements is read at the position of each selector in names, so its slots
                    // follow the selector order.
                    Stream scripts = Stream.of(playlist.elements[index]);
                    Function toData = (Function<org.jsoup.nodes.Element, String>) org.jsoup.nodes.Element::data;
                    ObjMap data = new ObjMap<>(scripts.iterator(), toData);
                    Function toMatcher = (Function<String, Matcher>) accuflashLinkPattern::matcher;
                    ObjMap matchers = new ObjMap<>(data, toMatcher);
                    Predicate found = (Predicate<Matcher>) Matcher::find;
                    ObjFilter hits = new ObjFilter<>(matchers, found);
                    Optional first;
                    if (hits.hasNext()) {
                        first = Optional.of(hits.next());
                    } else {
                        first = empty;
                    }
                    Matcher link = (Matcher) first.orElse(null);
                    // With no matching script the task ends without delivering a Result.
                    if (link == null) {
                        return null;
                    }
                    try {
                        trackNumber = Integer.parseInt(link.group(2));
                    } catch (NumberFormatException ignored) {
                        trackNumber = null;
                    }
                }
                ArchiveEpisodeLoader.Episode track = null;
                if (trackNumber != null) {
                    int index = names.indexOf("meta[property=og:title]");
                    String content = (playlist == null) ? null : playlist.elements[index].attr("content");
                    String programTitle = null, description = null, djName = null;
                    if (content != null) {
                        // Each pattern is tried in order, and the first one whose find() succeeds
                        // supplies the named groups.
                        Stream patterns = Stream.of(titlePatterns);
                        PrefixedTransform toMatcher = new PrefixedTransform(content);
                        ObjMap matchers = new ObjMap<>(patterns.iterator(), toMatcher);
                        Predicate matching = (Predicate<com.google.code.regexp.Matcher>) com.google.code.regexp.Matcher::find;
                        ObjFilter hits = new ObjFilter<>(matchers, matching);
                        Optional first;
                        if (hits.hasNext()) {
                            first = Optional.of(hits.next());
                        } else {
                            first = empty;
                        }
                        List<Map<String, String>> match = (List<Map<String, String>>) (first.isPresent()
                                ? Optional.ofNullable(((com.google.code.regexp.Matcher) first.orElse(null)).namedGroups()) : empty).orElse(null);
                        if (match != null) for (Map<String, String> map : match) {
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String value = entry.getValue();
                                String key = entry.getKey();
                                elvis:
                                switch (key) {
                                    case "programTitle":
                                        programTitle = value;
                                        break elvis;
                                    case "djName":
                                        djName = value;
                                        break elvis;
                                    case "description":
                                        description = value;
                                        break elvis;
                                    default:
                                        // Every group name in titlePatterns is one of the three
                                        // cases above, so these patterns never reach this branch.
                                        throw new IllegalStateException();
                                }
                            }
                        }
                    }
                    index = names.indexOf("meta[property=og:description]");
                    content = (playlist != null) ? playlist.elements[index].attr("content") : null;
                    Matcher m = (content == null) ? null : fromPattern.matcher(content);
                    Instant pubDate = null;
                    // The captured text is parsed with DateFormats.FORMATTER as a LocalDate and
                    // taken at start of day in the default zone.
                    if (m != null && m.matches() && m.groupCount() >= 1) {
                        try {
                            pubDate = ((LocalDate) DateFormats.FORMATTER.parse(m.group(1), LocalDate::from))
                                    .atStartOfDay(ThreeTenParcelables.getDefaultZone())
                                    .toInstant();
                        } catch (DateTimeParseException ex) {
                            // an unparseable date falls back to the default below
                        }
                    }
                    // A missing or unparseable date falls back to Instant.EPOCH, so pubDate is never
                    // null past this point.
                    if (pubDate == null) pubDate = Instant.EPOCH;
                    // The stream, segments and page URIs are all built from the show id, and the
                    // stream URI also from the track number, at MP3 format and zero offset.
                    Uri episodeUri = Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(trackNumber,
                            showId, ArchiveEpisodeLoader.Format.MP3, Duration.ZERO).build().toString());
                    Uri segmentsUri = Uri.parse(SegmentsParser.buildStarttimesRequest(showId).build().toString());
                    Uri episodePageUri = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(showId).build().toString());
                    track = new ArchiveEpisodeLoader.Episode(trackNumber.intValue(), showId,
                            episodeUri, pubDate, programTitle, description,
                            djName, segmentsUri, episodePageUri, pubDate);
                }
                Result result = new Result(track, savedState);
                // The Result is delivered here instead of being returned; doInBackground itself
                // returns null on every path.
                deliverResult(result, 0, 0);
            }
        }
        return null;
    }

}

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
import app.task.ContextTask;
import app.util2.ThreeTenParcelables;
import app.feed.HtmlPreviewLoader;

import qe.w_2;

import z1.a0_2;

/**
 * Loads a show's archive page and reads the track number and episode metadata from it. The result
 * goes out through deliverResult, and doInBackground itself always returns null.
 */
public final class MetadataLoader extends ContextTask<Pair<Integer, Object>, Void, MetadataLoader.Result> {

    public static final class Result {

        public final ArchiveEpisodeLoader.Episode track;

        public final Parcelable extra;

        public Result(ArchiveEpisodeLoader.Episode track, Parcelable extra) {
            this.track = track;
            this.extra = extra;
        }

    }

    /**
     * Matches an inline call such as accuflashlink('12', "345") with either kind of quote. Group
     * 2, the second number (345 here), becomes the track number.
     */
    public static final Pattern accuflashLinkPattern = Pattern
            .compile("^accuflashlink\\(\\s*[\"\\x27](\\d+)[\"\\x27]\\s*,\\s*[\"\\x27](\\d+)[\"\\x27].*\\).*");

    public static final List<bb.c_2> titlePatterns;

    static {
        // The patterns are tried in this order and the first accepted one is used, so the most
        // specific form comes first. The bare title comes last and matches any non-empty text.
        // Because ".+" is greedy, "A: B: Show with X" gives the description "A: B".
        v1.u_2 sources = v1.u_2.l0(new String[] {
                "^(?<description>.+): (?<programTitle>.+) with\\s+(?<djName>.+)$",
                "^(?<description>.+): (?<programTitle>.+)$",
                "^(?<programTitle>.+) with\\s+(?<djName>.+)$",
                "^(?<programTitle>.+)" });
        w1.i_2 compile = (w1.i_2<String, bb.c_2>) bb.c_2::a;
        Iterator iterator = new a0_2<>(sources.b, compile);
        // Collect the compiled patterns into a list
        v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.e();
        Object container = collector.a.get();
        while (iterator.hasNext()) {
            collector.b.a(container, iterator.next());
        }
        w1.i_2 finisher = collector.c;
        titlePatterns = (List) (finisher != null ? finisher.apply(container) : container);
    }

    /**
     * Group 1 is the text after the last "from" that is followed by whitespace. It must parse with
     * DateFormats.FORMATTER.
     */
    public static final Pattern fromPattern = Pattern.compile(".*from\\s+(.+)$");

    public qe.h_2 cookies;

    public Parcelable savedState;

    /**
     * When this is null, the number is read from the page's inline script. When it is set
     * beforehand, the script selector is left out.
     */
    public Integer trackNumber;

    public MetadataLoader(Context context, CancellationSignal cancel) {
        super(context, cancel);
    }

    @Override
    public Result doInBackground(
            Pair<Integer, Object>[] args) {
        final v1.r_2 empty = v1.r_2.b;
        int argCount = args.length;
        Context context = getContext();
        // Without a context, nothing is loaded and nothing is delivered.
        if (context != null) {
            // Only args[0] is read, so an empty array throws. A null show id throws on unboxing.
            Integer withShowId = args[0].first;
            int showId = withShowId.intValue();
            Object archiveUrl = args[0].second;

            w_2 trackPlaylistUrl;
            // The URL may be a w_2, any object whose text w_2.n can parse, or null for the show's
            // default playlist page.
            if (archiveUrl instanceof w_2) {
                trackPlaylistUrl = (w_2) archiveUrl;
            } else if (archiveUrl != null) {
                trackPlaylistUrl = w_2.n(archiveUrl.toString());
                // Text that w_2.n cannot parse fails the task instead of falling back to the
                // default page.
                if (trackPlaylistUrl == null) throw new IllegalArgumentException();
            } else {
                trackPlaylistUrl = ArchiveEpisodeLoader.showPlaylistBuilder(showId).d();
            }
            HtmlPreviewLoader gelManifest =
                    new HtmlPreviewLoader(context, false, trackPlaylistUrl);
            gelManifest.fallbackHeaders = cookies;
            gelManifest.firstOnly = false;
            // The selectors are copied from names in the same order. Results are read back through
            // names.indexOf, so the two lists must stay aligned.
            List<String> names = v1.u_2
                    .l0(new String[] {
                        (trackNumber == null) ? "script:not([src])" : null,
                        "meta[property=og:title]",
                        "meta[property=og:description]" })
                    .z0()
                    .g(v1.g_2.e());
            // The loader gets its own copy of the selector list
            List selectors;
            if (names != null) {
                v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.b();
                Object container = collector.a.get();
                Iterator iterator = names.iterator();
                while (iterator.hasNext()) {
                    collector.b.a(container, iterator.next());
                }
                w1.i_2 finisher = collector.c;
                selectors = (List) (finisher != null ? finisher.apply(container) : container);
            } else {
                selectors = null;
            }
            gelManifest.selectors = selectors;
            HtmlPreviewLoader.PreviewResult playlist = gelManifest.loadInBackground();
            // A canceled task delivers nothing.
            if (!isCanceled()) {
                if (trackNumber == null && playlist != null) {
                    int index = names.indexOf("script:not([src])");
                    v1.u_2 scripts = v1.u_2.i0(playlist.elements[index]);
                    w1.i_2 toData = (w1.i_2<org.jsoup.nodes.h_2, String>) org.jsoup.nodes.h_2::I;
                    a0_2 data = new a0_2<>(scripts.b, toData);
                    w1.i_2 toMatcher = (w1.i_2<String, Matcher>) accuflashLinkPattern::matcher;
                    a0_2 matchers = new a0_2<>(data, toMatcher);
                    w1.a0_2 found = (w1.a0_2<Matcher>) Matcher::find;
                    z1.u_2 hits = new z1.u_2<>(matchers, found);
                    v1.r_2 first;
                    if (hits.hasNext()) {
                        first = new v1.r_2<>(hits.next());
                    } else {
                        first = empty;
                    }
                    Matcher link = (Matcher) first.d(null);
                    // With no matching script call, the task returns without delivering any
                    // Result.
                    if (link == null) {
                        return null;
                    }
                    try {
                        // Group 2 is only digits but may exceed int range. In that case the track
                        // stays null, and a Result with a null track is still delivered.
                        trackNumber = Integer.parseInt(link.group(2));
                    } catch (NumberFormatException ignored) {
                        trackNumber = null;
                    }
                }
                ArchiveEpisodeLoader.Episode track = null;
                if (trackNumber != null) {
                    int index = names.indexOf("meta[property=og:title]");
                    // If the page did not load, the title fields stay null.
                    String content = (playlist == null) ? null : playlist.elements[index].d("content");
                    String programTitle = null, description = null, djName = null;
                    if (content != null) {
                        v1.u_2 patterns = v1.u_2.i0(titlePatterns);
                        TitleMatcherMapper toMatcher = new TitleMatcherMapper(content);
                        a0_2 matchers = new a0_2<>(patterns.b, toMatcher);
                        w1.a0_2 matching = (w1.a0_2<bb.b_2>) bb.b_2::a;
                        z1.u_2 hits = new z1.u_2<>(matchers, matching);
                        v1.r_2 first;
                        if (hits.hasNext()) {
                            first = new v1.r_2<>(hits.next());
                        } else {
                            first = empty;
                        }
                        // Only the groups of the first accepted pattern are read.
                        List<Map<String, String>> match = (List<Map<String, String>>) (first.a()
                                ? v1.r_2.c(((bb.b_2) first.a).b()) : empty).d(null);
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
                                        // Any group name other than these three throws, so a new
                                        // named group in titlePatterns needs its own case here.
                                        throw new IllegalStateException();
                                }
                            }
                        }
                    }
                    index = names.indexOf("meta[property=og:description]");
                    content = (playlist != null) ? playlist.elements[index].d("content") : null;
                    Matcher m = (content == null) ? null : fromPattern.matcher(content);
                    jf.c_2 pubDate = null;
                    if (m != null && m.matches() && m.groupCount() >= 1) {
                        try {
                            pubDate = ((jf.d_2) DateFormats.FORMATTER.e(m.group(1), jf.d_2::F))
                                    .B(ThreeTenParcelables.getDefaultZone())
                                    .w();
                        } catch (DateTimeParseException ex) {
                            // an unparseable date falls back to the default below
                        }
                    }
                    // A missing or unparseable date falls back to jf.c_2.d, so pubDate is never
                    // null past this point.
                    if (pubDate == null) pubDate = jf.c_2.d;
                    // The stream, segments and page URIs are rebuilt from the show id, and from
                    // the track number for the stream. They are not taken from the fetched URL.
                    Uri episodeUri = Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(trackNumber,
                            showId, ArchiveEpisodeLoader.Format.MP3, jf.b_2.d).d().i);
                    Uri segmentsUri = Uri.parse(SegmentsParser.buildStarttimesRequest(showId).d().i);
                    Uri episodePageUri = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(showId).d().i);
                    // The same pubDate fills both date arguments.
                    track = new ArchiveEpisodeLoader.Episode(trackNumber.intValue(), showId,
                            episodeUri, pubDate, programTitle, description,
                            djName, segmentsUri, episodePageUri, pubDate);
                }
                // savedState is handed back unchanged, including when the track is null.
                Result result = new Result(track, savedState);
                deliverResult(result, 0, 0);
            }
        }
        return null;
    }

}

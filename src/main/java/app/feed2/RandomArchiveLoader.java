/*
 * Fetches XML from randomarchive.php and parses its archive element into one ArchiveEntry. parse
 * collects a show id, info, segments and audio URLs and a title, then splits the title with
 * PROGRAM_PATTERNS into program title, DJ name, publication date and description. Missing required
 * values make parse return null instead of an entry. ArchiveEntry.toEpisode turns an entry into an
 * ArchiveEpisodeLoader.Episode by reading show and archive numbers from the audio URL's query.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrato.wfmu.app.WFMUApplication;

import app.datetime.DateFormats;
import app.feed.XmlLoader;
import okhttp3.HttpUrl;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import app.util.AppHelpers;
import app.util2.NullValueFilter;
import app.util2.ThreeTenParcelables;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.threeten.bp.format.DateTimeParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RandomArchiveLoader extends XmlLoader<RandomArchiveLoader.ArchiveEntry> {
    /**
     * Tried in this order, and the first full match wins, so forms with a DJ name or a colon-led
     * description come before the bare ones. "Show X with DJ Y from D: notes" fits the first
     * pattern, giving programTitle "Show X", djName "DJ Y", pubDate "D" and description "notes";
     * "Show X from D" fails the first three and fits only the last. Because programTitle is
     * greedy, "A from B from C" yields programTitle "A from B" and pubDate "C".
     */
    public static final List<Pattern> PROGRAM_PATTERNS = Stream.of(
            "^(?<programTitle>.+) with\\s+(?<djName>.+) from (?<pubDate>.+?):\\s+(?<description>.+)$",
            "^(?<programTitle>.+) with\\s+(?<djName>.+) from (?<pubDate>.+)$",
            "^(?<programTitle>.+) from (?<pubDate>.+?):\\s+(?<description>.+)$",
            "^(?<programTitle>.+) from (?<pubDate>.+)$"
    ).map(Pattern::compile).collect(Collectors.toList());

    public RandomArchiveLoader(@NonNull final Context context) {
        super(context, buildRandomArchiveUrl());
    }

    private static HttpUrl buildRandomArchiveUrl() {
        final HttpUrl.Builder wfmuUrlBuilder = WFMUApplication.newWfmuUrlBuilder();
        wfmuUrlBuilder.addPathSegment("randomarchive.php");
        wfmuUrlBuilder.addQueryParameter("xml", String.valueOf(1));
        wfmuUrlBuilder.addQueryParameter("t", "m");
        return wfmuUrlBuilder.build();
    }

    @Override
    public ArchiveEntry parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String showId = null;
        Uri infoUrl = null, segmentsUrl = null, audioUrl = null;
        String title = null;
        // The parser must already be on the archive start tag.
        parser.require(XmlPullParser.START_TAG, null, "archive");
        final String timestamps = parser.getAttributeValue(null, "timestamps");
        if (null != timestamps) {
            try {
                if (0 == Integer.parseInt(timestamps))
                    Boolean.parseBoolean(timestamps);
            }
            catch (NumberFormatException ignored) {
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            final String name = parser.getName();
            switch (name) {
                case "show": {
                    // The raw id attribute is kept as text; a missing one leaves showId null,
                    // which later makes parse return null.
                    showId = parser.getAttributeValue(null, "id");
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }

                case "info": {
                    final String p = parser.getAttributeValue(null, "url");
                    // A missing or empty url attribute gives null rather than an empty Uri;
                    // segments and audio below follow the same rule.
                    infoUrl = TextUtils.isEmpty(p) ? null : Uri.parse(p);
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }

                case "segments": {
                    final String p = parser.getAttributeValue(null, "url");
                    segmentsUrl = TextUtils.isEmpty(p) ? null : Uri.parse(p);
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }

                case "audio": {
                    final String p = parser.getAttributeValue(null, "url");
                    audioUrl = TextUtils.isEmpty(p) ? null : Uri.parse(p);
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }

                case "title": {
                    // nextText leaves the parser on the title end tag, which the loop's next()
                    // then steps past.
                    title = parser.nextText().trim();
                    break;
                }

                default: {
                    AppHelpers.skipCurrentTag(parser);
                    break;
                }
            }
        }
        String programTitle = null, djName = null, description = null;
        Instant pubDate = null;
        if (!TextUtils.isEmpty(title)) {
            // Each pattern is mapped through ValueMapper(title) to a Matcher. The first one that
            // matches the whole title supplies its named groups, a list of maps from group name to
            // captured text; match stays null when no pattern fits.
            final List<Map<String, String>> match = Stream.of(PROGRAM_PATTERNS).map(new ValueMapper(title)).filter(Matcher::matches).findFirst().map(Matcher::namedGroups).orElse(null);
            if (null != match) {
                for (final Map<String, String> stringMap : match) {
                    for (final Map.Entry<String, String> entry : stringMap.entrySet()) {
                        final String entryValue = entry.getValue();
                        switch (entry.getKey()) {
                            case "programTitle": {
                                programTitle = entryValue;
                                break;
                            }

                            case "djName": {
                                djName = entryValue;
                                break;
                            }

                            case "description": {
                                description = entryValue;
                                break;
                            }

                            case "pubDate": {
                                try {
                                    // The captured date is read with DateFormats.FORMATTER as a
                                    // LocalDate and set to the start of that day in
                                    // ThreeTenParcelables.getDefaultZone(); text the formatter
                                    // rejects leaves pubDate null.
                                    pubDate = DateFormats.FORMATTER.parse(entryValue, LocalDate::from).atStartOfDay(ThreeTenParcelables.getDefaultZone()).toInstant();
                                }
                                catch (DateTimeParseException ignored) {
                                }
                                break;
                            }

                            default: {
                                // Only the four group names used in PROGRAM_PATTERNS can arrive
                                // here, so any other key means the patterns and this switch
                                // disagree.
                                throw new IllegalStateException();
                            }
                        }
                    }
                }
            }
        }
        // Every pattern has a programTitle group, so this branch means no pattern matched; the
        // whole title becomes the program title, and the other parts are cleared.
        if (null == programTitle) {
            programTitle = title;
            djName = null;
            description = null;
        }
        // A missing or unparsable date falls back to the epoch, so the date never causes the null
        // return below.
        if (null == pubDate)
            pubDate = Instant.EPOCH;
        // Returns null instead of an entry when NullValueFilter matches any of these five values;
        // infoUrl, djName and description may remain null.
        if (Stream.of(new Comparable[]{showId, segmentsUrl, audioUrl, programTitle, pubDate}).anyMatch(NullValueFilter.INSTANCE))
            return null;
        return new ArchiveEntry(showId, infoUrl, segmentsUrl, audioUrl, pubDate, programTitle, djName, description);
    }

    /**
     * One parsed archive element, with all fields final and set only through the constructor.
     */
    public static final class ArchiveEntry {
        @NonNull
        public final String showId, programTitle;
        @Nullable
        public final String djName, description;
        @Nullable
        public final Uri infoUrl, segmentsUrl, audioUrl;
        @NonNull
        public final Instant pubDate;

        public ArchiveEntry(@NonNull String showId, @Nullable Uri infoUrl, @Nullable Uri segmentsUrl, @Nullable Uri audioUrl, @NonNull Instant pubDate, @NonNull String programTitle, @Nullable String djName, @Nullable String description) {
            this.showId = showId;
            this.infoUrl = infoUrl;
            this.segmentsUrl = segmentsUrl;
            this.audioUrl = audioUrl;
            this.pubDate = pubDate;
            this.programTitle = programTitle;
            this.djName = djName;
            this.description = description;
        }

        /**
         * Returns null when audioUrl is null or lacks a show or archive parameter (the resulting
         * NullPointerException is caught), or when either value is still non-numeric after the
         * trailing non-digits are stripped.
         */
        @Nullable
        public ArchiveEpisodeLoader.Episode toEpisode() {
            final int showId, archiveId;
            try {
                // Only a trailing run of non-digits is removed, so "123abc" parses as 123 while
                // "abc123" still fails.
                showId = Integer.parseInt(audioUrl.getQueryParameter("show").replaceAll("[^0-9]+$", ""));
                archiveId = Integer.parseInt(audioUrl.getQueryParameter("archive").replaceAll("[^0-9]+$", ""));
            }
            catch (NumberFormatException | NullPointerException ignored) {
                return null;
            }
            final Uri eff_infoUrl;
            if (null == infoUrl)
                eff_infoUrl = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(showId).build().toString());
            else
                eff_infoUrl = infoUrl;
            // The same pubDate fills both date arguments of Episode.
            return new ArchiveEpisodeLoader.Episode(archiveId, showId, audioUrl, pubDate, programTitle, description, djName, segmentsUrl, eff_infoUrl, pubDate);
        }
    }
}

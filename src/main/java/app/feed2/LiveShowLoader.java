/*
 * Fetches the current live show for one WFMU channel as XML and turns the live element into a
 * LiveSegment, paired with the time the response arrived. A static list of named-group patterns,
 * compiled once, is used later by LiveSegment.parseTitles to split the raw show name into a
 * program title and a DJ name. That split is lazy and cached on the segment under its own lock.
 * The cached values are left out of equality, hashing and parcelling, so a copy recomputes them
 * when first asked.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.feed.XmlLoader;
import app.metadata.WfmuMetadataEntry;
import app.util.AppHelpers;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.annimon.stream.operator.ObjMap;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import okhttp3.HttpUrl;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

/**
 * Livefeed loader.
 */
public final class LiveShowLoader extends XmlLoader {
    /**
     * The channel number, also sent as the c query parameter of the request.
     */
    public final int channel;

    public static final List<Pattern> PARSE_PATTERNS;

    static {
        // Tried in order by parseTitles. The first splits "Alpha with Beta" into programTitle
        // Alpha and djName Beta, and because programTitle is greedy, "A with B with C" gives "A
        // with B" and "C". The second takes any non-empty name whole as programTitle, so only an
        // empty name matches neither.
        final Stream patternStream = Stream.of(new String[]{
                "^(?<programTitle>.+) with\\s+(?<djName>.+)$",
                "^(?<programTitle>.+)"
        });
        // Compiled with the named-regexp Pattern, whose matchers supply namedGroups(); the
        // collector is driven by hand and yields an unmodifiable list.
        final Function compile = (Function<String, Pattern>) Pattern::compile;
        final Iterator compiled = new ObjMap<>(patternStream.iterator(), compile);
        final Collector collector = Collectors.toUnmodifiableList();
        final Object container = ((Collector) collector).supplier().get();
        while (compiled.hasNext()) {
            ((Collector) collector).accumulator().accept(container, compiled.next());
        }
        final Function finisher = ((Collector) collector).finisher();
        PARSE_PATTERNS = (List<Pattern>) (finisher != null ? finisher.apply(container) : container);
    }

    /**
     * Builds currentliveshows.php with xml=1 and c set to the channel, so channel 4 gives
     * ?xml=1&c=4 on the base from newWfmuUrlBuilder.
     */
    private static HttpUrl.Builder buildRequest(final int channel) {
        final HttpUrl.Builder b = WFMUApplication.newWfmuUrlBuilder();
        b.addPathSegment("currentliveshows.php");
        b.addQueryParameter("xml", String.valueOf(1));
        b.addQueryParameter("c", String.valueOf(channel));
        return b;
    }

    /**
     * Initializes an instance of {@link LiveShowLoader}.
     *
     * @param context   the context
     * @param channel   the WFMU channel
     */
    public LiveShowLoader(final Context context, final int channel) {
        super(context, buildRequest(channel).build());
        this.channel = channel;
    }

    /**
     * The parser must sit on a live start tag, else require throws. Each child is fully consumed
     * by nextText or skipCurrentTag, so the first END_TAG that next returns is the closing live
     * tag; text and whitespace events are passed over. A tag that appears twice keeps its later
     * value.
     */
    @Override
    public Object parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "live");

        String title = null;
        String artist = null;
        String album = null;
        Uri imageUri = null;
        String programTitle = null;
        boolean setBreak = false;
        Integer episodeId = null;

        while (true) {
            final int next = parser.next();
            if (next == XmlPullParser.END_TAG) {
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "title":
                    // Text values are trimmed, and an empty result becomes null.
                    title = AppHelpers.emptyToNull(parser.nextText().trim());
                    break;
                case "playlist":
                    final String id = parser.getAttributeValue(null, "id");
                    // A missing, empty or non-numeric id leaves episodeId null instead of failing
                    // the parse.
                    if (!TextUtils.isEmpty(id)) {
                        try {
                            episodeId = Integer.parseInt(id);
                        } catch (NumberFormatException e) {
                            // Ignore
                        }
                    }
                    AppHelpers.skipCurrentTag(parser);
                    break;
                case "show":
                    programTitle = AppHelpers.emptyToNull(parser.nextText().trim());
                    break;
                case "artist":
                    artist = AppHelpers.emptyToNull(parser.nextText().trim());
                    break;
                case "album":
                    album = AppHelpers.emptyToNull(parser.nextText().trim());
                    break;
                case "setBreak":
                    // Only flag="1" sets the break; any other value or a missing attribute leaves
                    // it false.
                    setBreak = "1".equals(parser.getAttributeValue(null, "flag"));
                    AppHelpers.skipCurrentTag(parser);
                    break;
                case "image":
                    // An empty or absent url gives no image. Otherwise the URI is passed to
                    // ViewUtils2.withDefaultSchemeOrAuthority together with the request URL, which
                    // is read under this loader's lock.
                    final String urlText = parser.getAttributeValue(null, "url");
                    imageUri = TextUtils.isEmpty(urlText) ? null : Uri.parse(urlText);
                    if (imageUri != null) {
                        final HttpUrl url;
                        synchronized (this) {
                            url = request;
                        }
                        imageUri = ViewUtils2.withDefaultSchemeOrAuthority(imageUri, url);
                    }
                    AppHelpers.skipCurrentTag(parser);
                    break;
                default:
                    // Unknown tags are skipped with their whole subtree, so the loop stays at
                    // child depth.
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }

        // responseReceivedTime is supplied by the base loader.
        return new LiveSegmentResult(
                new LiveSegment(title, artist, album, imageUri, setBreak, programTitle, episodeId),
                responseReceivedTime);
    }

    /**
     * Pairs a segment with the Instant the response was received, stored as payload.
     */
    public static final class LiveSegmentResult {
        public final LiveSegment segment;
        public final Instant payload;

        public LiveSegmentResult(
                final LiveSegment segment,
                final Instant payload) {
            this.segment = segment;
            this.payload = payload;
        }
    }

    /**
     * Now-playing data for one segment. title, artist, album, rawShowName and episodeId are null
     * when the XML value was absent or empty.
     */
    public static final class LiveSegment implements Parcelable {
        public static final Parcelable.Creator<LiveSegment> CREATOR = new Parcelable.Creator<LiveSegment>() {
            @Override
            public LiveSegment createFromParcel(final Parcel source) {
                return new LiveSegment(source);
            }

            @Override
            public LiveSegment[] newArray(final int size) {
                return new LiveSegment[size];
            }
        };

        @Nullable
        public final String title;
        @Nullable
        public final String artist;
        @Nullable
        public final String album;
        public final Uri imageUri;
        public final boolean setBreak;
        public final String rawShowName;
        public final Integer episodeId;

        /**
         * null means not yet parsed. After parseTitles each holds an Optional, empty when nothing
         * was found, so a parse that found nothing is not repeated.
         */
        public Optional<String> parsedProgramTitle;
        public Optional<String> parsedDjName;

        public LiveSegment(@Nullable final String title,
                           @Nullable final String artist,
                           @Nullable final String album,
                           final Uri imageUri,
                           final boolean setBreak,
                           final String rawShowName,
                           final Integer episodeId) {
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.imageUri = imageUri;
            this.setBreak = setBreak;
            this.rawShowName = rawShowName;
            this.episodeId = episodeId;
        }

        /**
         * Synchronized on the segment, like the block in parseTitles, so the lazy parse and the
         * read happen under one lock.
         */
        public synchronized String getParsedProgramTitle() {
            parseTitles();
            return parsedProgramTitle.orElse(null);
        }

        public synchronized String getParsedDjName() {
            parseTitles();
            return parsedDjName.orElse(null);
        }

        /**
         * Runs once, since later calls return as soon as both fields are set. A null raw name, or
         * one that no pattern matches, leaves both results empty.
         */
        public final void parseTitles() {
            final Optional empty = Optional.empty();
            synchronized (this) {
                if (parsedProgramTitle != null && parsedDjName != null) {
                    return;
                }

                String programTitle = null;
                String djName;

                if (rawShowName != null) {
                    // Find the first pattern that matches the raw show name
                    final Stream patterns = Stream.of(PARSE_PATTERNS);
                    // Each pattern is mapped through a GroupMapper bound to this segment, and the
                    // first result on which Matcher.find succeeds is kept; patterns after it are
                    // never tried.
                    final ObjMap matchers = new ObjMap<>(patterns.iterator(), new GroupMapper(this));
                    final Predicate matches = (Predicate<Matcher>) Matcher::find;
                    final Iterator matching = new ObjFilter<>(matchers, matches);
                    final Optional firstMatch;
                    if (matching.hasNext()) {
                        firstMatch = Optional.of(matching.next());
                    } else {
                        firstMatch = empty;
                    }

                    // The value used is the matcher's namedGroups list, one map of group name to
                    // captured text per entry; with no match, groups is null.
                    final List groups = (List) (firstMatch.isPresent()
                            ? Optional.ofNullable(((Matcher) firstMatch.orElse(null)).namedGroups())
                            : empty).orElse(null);

                    // The patterns define only programTitle and djName, so the exception branch is
                    // reached only if a pattern with another group name is added. A match without
                    // a djName group leaves the DJ name null.
                    if (groups != null) {
                        djName = null;
                        for (final Object group : groups) {
                            for (final Map.Entry entry : (Set<Map.Entry>) ((Map) group).entrySet()) {
                                final String value = (String) entry.getValue();
                                switch ((String) entry.getKey()) {
                                    case "programTitle":
                                        // Values pass through trimOrNull and then emptyToNull
                                        // before being kept.
                                        programTitle = AppHelpers.emptyToNull(AppHelpers.trimOrNull(value));
                                        break;
                                    case "djName":
                                        djName = AppHelpers.emptyToNull(AppHelpers.trimOrNull(value));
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

                // Both fields are assigned together inside the lock, which the early return at the
                // start relies on.
                parsedProgramTitle = Optional.ofNullable(programTitle);
                parsedDjName = Optional.ofNullable(djName);
            }
        }

        public LiveSegment(final WfmuMetadataEntry entry, final Integer episodeId, final Uri imageUri) {
            title = entry.title;
            artist = entry.artist;
            album = null;
            this.imageUri = null;
            setBreak = entry.setBreak;
            rawShowName = entry.showName;
            this.episodeId = null;
        }

        /**
         * Compares the seven source fields only; the cached parse results derive from rawShowName,
         * so they are left out here and in hashCode.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final LiveSegment other = (LiveSegment) obj;
            return Objects.equals(title, other.title)
                    && Objects.equals(artist, other.artist)
                    && Objects.equals(album, other.album)
                    && Objects.equals(imageUri, other.imageUri)
                    && setBreak == other.setBreak
                    && Objects.equals(rawShowName, other.rawShowName)
                    && Objects.equals(episodeId, other.episodeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    title,
                    artist,
                    album,
                    imageUri,
                    setBreak,
                    rawShowName,
                    episodeId);
        }

        @Override
        public String toString() {
            // The parsed fields print as null until a getter or parseTitles has run.
            return "LiveSegment{" +
                    "title='" + title + '\'' +
                    ", artist='" + artist + '\'' +
                    ", album='" + album + '\'' +
                    ", imageUri=" + imageUri +
                    ", setBreak=" + setBreak +
                    ", rawShowName='" + rawShowName + '\'' +
                    ", episodeId=" + episodeId +
                    ", mParsedProgramTitle=" + parsedProgramTitle +
                    ", mParsedDjName=" + parsedDjName +
                    '}';
        }

        public int describeContents() {
            return 0;
        }

        /**
         * setBreak is written as one byte, and episodeId as a presence byte followed by an int
         * when present. The cached parse results are not written.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(this.title);
            dest.writeString(this.artist);
            dest.writeString(this.album);
            dest.writeParcelable(this.imageUri, flags);
            dest.writeByte((byte) (this.setBreak ? 1 : 0));
            dest.writeString(this.rawShowName);
            if (this.episodeId == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(this.episodeId);
            }
        }

        /**
         * Reads in writeToParcel order. parsedProgramTitle and parsedDjName stay null, so the copy
         * parses on demand.
         */
        public LiveSegment(final Parcel in) {
            this.title = in.readString();
            this.artist = in.readString();
            this.album = in.readString();
            this.imageUri = in.readParcelable(Uri.class.getClassLoader());
            this.setBreak = in.readByte() != 0;
            this.rawShowName = in.readString();
            // A 0 byte marks a null episodeId, matching writeToParcel.
            if (in.readByte() == 0) {
                this.episodeId = null;
            } else {
                this.episodeId = in.readInt();
            }
        }
    }
}

/*
 * Loads an archive RSS feed of Episode items, either for one program or the mobile archive feed,
 * and provides static builders for playlist and listen URLs on the station host. PROGRAMS holds
 * compiled regexes that split an archive item title into program title and DJ name. Episode is an
 * immutable Parcelable value whose parcel write and read must stay in step. ArchiveShowKey pairs
 * an archive id with a show id for use as a map or set key.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrato.wfmu.app.WFMUApplication;

import app.feed.RssLoader;

import util.ArrayUtils;

import com.annimon.stream.operator.ObjMap;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import com.google.code.regexp.Pattern;
import okhttp3.HttpUrl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class ArchiveEpisodeLoader extends RssLoader<ArchiveEpisodeLoader.Episode> {
    /**
     * Built once in the static block below from the developer URL builder plus the path
     * assets/woofmoo/episode/art.webp.
     */
    public static final Uri ARCHIVE_URI;

    static {
        final HttpUrl.Builder builder = WFMUApplication.newDeveloperUrlBuilder();
        builder.addPathSegment("assets");
        builder.addPathSegment("woofmoo");
        builder.addPathSegment("episode");
        builder.addPathSegment("art.webp");
        final HttpUrl httpUrl = builder.build();
        // The URL goes through its string form to become an Android Uri, keeping the encoding
        // HttpUrl already applied.
        ARCHIVE_URI = Uri.parse(httpUrl.toString());
    }

    /**
     * Patterns that pull the program title and DJ name out of archive feed item titles.
     */
    public static final List<Pattern> PROGRAMS;

    static {
        // The list keeps this order, most specific first. For "WFMU MP3 Archive: Foo with Bar Baz
        // from today", the lazy programTitle stops at the first " with", so the first pattern
        // gives programTitle "Foo" and djName "Bar Baz". The third pattern would also match, but
        // with programTitle "Foo with Bar Baz".
        final Stream titlePatterns = Stream.of(new String[]{
                "^WFMU MP3 Archive: (?<programTitle>.+?) with\\s+(?<djName>.+) from .*$",
                "^WFMU MP3 Archive: (?<programTitle>.+)'s show from .*$",
                "^WFMU MP3 Archive: (?<programTitle>.+) from .*$"
        });
        final Function<String, Pattern> compile = Pattern::compile;
        // ObjMap compiles each title string lazily as the loop below pulls it from the iterator.
        final Iterator patterns = new ObjMap<>(titlePatterns.iterator(), compile);

        // Collect the compiled patterns into a list
        final Collector collector = Collectors.toUnmodifiableList();
        // This drives the collector protocol by hand: the supplier creates the container, the
        // accumulator adds each compiled pattern, and the finisher, if present, turns the
        // container into the stored list.
        final Object container = ((Collector) collector).supplier().get();
        while (patterns.hasNext()) {
            ((Collector) collector).accumulator().accept(container, patterns.next());
        }
        final Function finisher = ((Collector) collector).finisher();
        PROGRAMS = (List) (finisher != null ? finisher.apply(container) : container);
    }

    public DateTimeFormatter zonedFormatter;

    /**
     * The extension becomes the suffix of the listen path segment, so MP3 gives "listen.mp3" and
     * M3U gives "listen.m3u".
     */
    public enum Format {
        MP3("mp3"), M3U("m3u");

        public final String extension;

        Format(String extension) {
            this.extension = extension;
        }
    }

    /**
     * Builds the per-program feed URL, for example archivefeed/mp3/ABC.xml for program name "abc".
     */
    public ArchiveEpisodeLoader(Context context, String programName) {
        super(context, archiveFeedUrl(programName));
    }

    public ArchiveEpisodeLoader(Context context) {
        super(context, mobileArchiveFeedUrl());
    }

    /**
     * The program name is upper-cased and given ".xml". A null name throws NullPointerException
     * from toUpperCase.
     */
    private static HttpUrl archiveFeedUrl(String programName) {
        final HttpUrl.Builder urlBuilder = WFMUApplication.newWfmuUrlBuilder();
        urlBuilder.addPathSegment("archivefeed");
        urlBuilder.addPathSegment("mp3");
        urlBuilder.addPathSegment(programName.toUpperCase() + ".xml");
        return urlBuilder.build();
    }

    /**
     * This is the single archive feed that needs no program name.
     */
    private static HttpUrl mobileArchiveFeedUrl() {
        final HttpUrl.Builder urlBuilder = WFMUApplication.newWfmuUrlBuilder();
        urlBuilder.addPathSegment("archivefeed");
        urlBuilder.addPathSegment("mp3iphone");
        return urlBuilder.build();
    }

    /**
     * Returns the builder unbuilt so callers can add more segments or parameters. For example,
     * "rss" gives playlists/RSS.
     */
    public static HttpUrl.Builder playlistBuilder(final String format) {
        final HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
        builder.addPathSegment("playlists");
        builder.addPathSegment(format.toUpperCase());
        return builder;
    }

    /**
     * Show id 123 gives playlists/shows/123. The builder is returned for callers to extend.
     */
    public static HttpUrl.Builder showPlaylistBuilder(int showId) {
        final HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
        builder.addPathSegment("playlists");
        builder.addPathSegment("shows");
        builder.addPathSegment(String.valueOf(showId));
        return builder;
    }

    /**
     * Builds listen.<ext>?archive=<id>&show=<id>, with an optional hours:minutes:seconds
     * starttime. Only minutes and seconds wrap at 60, so 3725 seconds gives "1:02:05" and 90000
     * seconds gives "25:00:00".
     */
    public static HttpUrl.Builder archiveStreamBuilder(int archiveId, int showId, Format format, Duration startTimeFrom2019) {
        final HttpUrl.Builder builder = WFMUApplication.newWfmuUrlBuilder();
        builder.addPathSegment(ArrayUtils.newStringBuilder("listen.").append(format.extension).toString());
        builder.addQueryParameter("archive", String.valueOf(archiveId));
        builder.addQueryParameter("show", String.valueOf(showId));
        // The starttime parameter is left out when the offset is null or isZero() is true.
        if (startTimeFrom2019 != null && !startTimeFrom2019.isZero()) {
            // Start offset as hours:minutes:seconds
            builder.addEncodedQueryParameter("starttime", String.format(Locale.US, "%1$d:%2$02d:%3$02d",
                    startTimeFrom2019.toHours(),
                    startTimeFrom2019.toMinutes() % 60L,
                    startTimeFrom2019.getSeconds() % 60L
            ));
        }
        return builder;
    }

    @Override
    public boolean shouldProcessNamespaces() {
        return true;
    }

    /**
     * Every field is final, and equals and hashCode cover all ten fields, so two episodes are
     * equal only when every field matches.
     */
    public static final class Episode implements Parcelable {
        final public int episodeId;

        final public int archiveId;

        final public Uri linkUri;

        final public Instant pubDate;

        final public String programTitle;

        final public Uri segmentsUri;

        final public Instant slotDate;

        final public String description;

        final public Uri infoUri;

        final public String djName;

        /**
         * The constructor takes archiveId before episodeId, the reverse of the field and parcel
         * order, so callers must watch argument positions.
         */
        public Episode(final int archiveId,
                final int episodeId,
                final Uri linkUri,
                final Instant pubDate,
                final String programTitle,
                final String description,
                final String djName,
                final Uri segmentsUri,
                final Uri infoUri,
                final Instant slotDate) {

            this.episodeId = episodeId;
            this.archiveId = archiveId;
            this.linkUri = linkUri;
            this.pubDate = pubDate;
            this.programTitle = programTitle;
            this.description = description;
            this.djName = djName;
            this.segmentsUri = segmentsUri;
            this.infoUri = infoUri;
            this.slotDate = slotDate;
        }

        @Override
        public String toString() {
            final StringBuilder builder = ArrayUtils.newStringBuilder("Episode{episodeId=");
            builder.append(episodeId);
            builder.append(", archiveId=");
            builder.append(archiveId);
            builder.append(", linkUri=");
            builder.append(linkUri);
            builder.append(", pubDate=");
            builder.append(pubDate);
            builder.append(", programTitle='");
            ArrayUtils.appendQuoted(builder, programTitle, '\'', ", description='");
            ArrayUtils.appendQuoted(builder, description, '\'', ", djName='");
            ArrayUtils.appendQuoted(builder, djName, '\'', ", infoUri=");
            builder.append(infoUri);
            builder.append(", segmentsUri=");
            builder.append(segmentsUri);
            builder.append(", slotDate=");
            builder.append(slotDate);
            builder.append('}');
            return builder.toString();
        }

        // Parcelable form

        public static final Creator<Episode> CREATOR = new Creator<Episode>() {
            // Delegates to the private Parcel constructor, which reads the fields in
            // writeToParcel's order.
            public Episode createFromParcel(Parcel in) {
                return new Episode(in);
            }

            public Episode[] newArray(int size) {
                return new Episode[size];
            }
        };

        /**
         * Zero tells the platform the parcel carries no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match the private Parcel constructor exactly, or every later
         * field is read from the wrong slot. pubDate and slotDate must not be null. Each is
         * written as a long and rebuilt with Instant.ofEpochMilli.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(episodeId);
            dest.writeInt(archiveId);
            // The Uri fields may be null: writeParcelable records a null marker and readParcelable
            // restores null.
            dest.writeParcelable(linkUri, flags);
            dest.writeLong(pubDate.toEpochMilli());
            dest.writeString(programTitle);
            dest.writeParcelable(segmentsUri, flags);
            dest.writeLong(slotDate.toEpochMilli());
            dest.writeString(description);
            dest.writeParcelable(infoUri, flags);
            dest.writeString(djName);
        }

        /**
         * The class is final, so the getClass check works the same as an instanceof check.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Episode other = (Episode) obj;
            return episodeId == other.episodeId &&
                    archiveId == other.archiveId &&
                    Objects.equals(linkUri, other.linkUri) &&
                    Objects.equals(pubDate, other.pubDate) &&
                    Objects.equals(programTitle, other.programTitle) &&
                    Objects.equals(segmentsUri, other.segmentsUri) &&
                    Objects.equals(slotDate, other.slotDate) &&
                    Objects.equals(description, other.description) &&
                    Objects.equals(infoUri, other.infoUri) &&
                    Objects.equals(djName, other.djName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(episodeId, archiveId, linkUri, pubDate, programTitle, segmentsUri, slotDate, description, infoUri, djName);
        }

        private Episode(Parcel in) {
            // readParcelable needs a class loader to rebuild the Uri values, so Episode's own
            // loader is passed.
            final ClassLoader loader = Episode.class.getClassLoader();
            episodeId = in.readInt();
            archiveId = in.readInt();
            linkUri = in.readParcelable(loader);
            // Rebuilding from epoch millis drops any sub-millisecond part, so a parceled copy
            // equals the original only when both instants hold whole milliseconds.
            pubDate = Instant.ofEpochMilli(in.readLong());
            programTitle = in.readString();
            segmentsUri = in.readParcelable(loader);
            slotDate = Instant.ofEpochMilli(in.readLong());
            description = in.readString();
            infoUri = in.readParcelable(loader);
            djName = in.readString();
        }
    }

    /**
     * Equality and hashing use both ids in order. Objects.hash(5, 7) is 31*(31+5)+7 = 1123 while
     * (7, 5) gives 1183, so swapped ids are different keys.
     */
    public static final class ArchiveShowKey {
        public final int archiveId;
        public final int showId;

        public ArchiveShowKey(final int archiveId, final int showId) {
            this.archiveId = archiveId;
            this.showId = showId;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final ArchiveShowKey that = (ArchiveShowKey) o;
            return archiveId == that.archiveId &&
                    showId == that.showId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(archiveId, showId);
        }
    }
}

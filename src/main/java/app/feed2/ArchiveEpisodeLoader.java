package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrato.wfmu.app.WFMUApplication;

import app.feed.RssLoader;

import u1.ArrayUtils;

import z1.a0_2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ArchiveEpisodeLoader extends RssLoader<ArchiveEpisodeLoader.Episode> {
    public static final Uri ARCHIVE_URI;

    static {
        final qe.w_2.a builder = WFMUApplication.newAssetsUrlBuilder();
        builder.b("assets");
        builder.b("woofmoo");
        builder.b("episode");
        builder.b("art.webp");
        final qe.w_2 httpUrl = builder.d();
        // Parsed once when the class loads, so every use shares this Uri.
        ARCHIVE_URI = Uri.parse(httpUrl.i);
    }

    /**
     * Patterns that pull the program title and DJ name out of archive feed item titles.
     */
    public static final List<bb.c_2> PROGRAMS;

    static {
        // Ordered from most to least specific, since the last pattern also matches titles the
        // first two do. For "WFMU MP3 Archive: Shrimp with Joe from X" the first gives
        // programTitle "Shrimp" and djName "Joe", but the last alone would give "Shrimp with Joe".
        // The lazy programTitle in the first stops at the first " with ".
        final v1.u_2 titlePatterns = v1.u_2.l0(new String[]{
                "^WFMU MP3 Archive: (?<programTitle>.+?) with\\s+(?<djName>.+) from .*$",
                "^WFMU MP3 Archive: (?<programTitle>.+)'s show from .*$",
                "^WFMU MP3 Archive: (?<programTitle>.+) from .*$"
        });
        final w1.i_2<String, bb.c_2> compile = bb.c_2::a;
        final Iterator patterns = new a0_2<>(titlePatterns.b, compile);

        // Collect the compiled patterns into a list
        final v1.a collector = v1.g_2.e();
        final Object container = ((v1.g_2.g_3) collector).a.get();
        while (patterns.hasNext()) {
            ((v1.g_2.g_3) collector).b.a(container, patterns.next());
        }
        // Without a finisher, the accumulated container is used directly as the list.
        final w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
        PROGRAMS = (List) (finisher != null ? finisher.apply(container) : container);
    }

    public lf.c_2 disposable;

    public enum Format {
        MP3("mp3"), M3U("m3u");

        public final String extension;

        Format(String extension) {
            this.extension = extension;
        }
    }

    /**
     * programName must not be null. It is upper-cased for the feed file name, e.g. "abc" becomes
     * "ABC.xml".
     */
    public ArchiveEpisodeLoader(Context context, String programName) {
        super(context, archiveFeedUrl(programName));
    }

    public ArchiveEpisodeLoader(Context context) {
        super(context, mobileArchiveFeedUrl());
    }

    private static qe.w_2 archiveFeedUrl(String programName) {
        final qe.w_2.a urlBuilder = WFMUApplication.newStationUrlBuilder();
        urlBuilder.b("archivefeed");
        urlBuilder.b("mp3");
        urlBuilder.b(programName.toUpperCase() + ".xml");
        return urlBuilder.d();
    }

    private static qe.w_2 mobileArchiveFeedUrl() {
        final qe.w_2.a urlBuilder = WFMUApplication.newStationUrlBuilder();
        urlBuilder.b("archivefeed");
        urlBuilder.b("mp3iphone");
        return urlBuilder.d();
    }

    /**
     * format must not be null. It is upper-cased in the path, e.g. "xml" becomes "XML".
     */
    public static qe.w_2.a playlistBuilder(final String format) {
        final qe.w_2.a builder = WFMUApplication.newStationUrlBuilder();
        builder.b("playlists");
        builder.b(format.toUpperCase());
        return builder;
    }

    public static qe.w_2.a showPlaylistBuilder(int showId) {
        final qe.w_2.a builder = WFMUApplication.newStationUrlBuilder();
        builder.b("playlists");
        builder.b("shows");
        builder.b(String.valueOf(showId));
        return builder;
    }

    /**
     * The resource name is "listen." plus the format extension, e.g. listen.m3u.
     */
    public static qe.w_2.a archiveStreamBuilder(int archiveId, int showId, Format format, jf.b_2 startTimeFrom2019) {
        final qe.w_2.a builder = WFMUApplication.newStationUrlBuilder();
        builder.b(ArrayUtils.newStringBuilder("listen.").append(format.extension).toString());
        builder.c("archive", String.valueOf(archiveId));
        builder.c("show", String.valueOf(showId));
        // The starttime parameter is left out when the offset is null or j() is true.
        if (startTimeFrom2019 != null && !startTimeFrom2019.j()) {
            // Start offset as hours:minutes:seconds
            builder.a("starttime", String.format(Locale.US, "%1$d:%2$02d:%3$02d",
                    startTimeFrom2019.B(),
                    startTimeFrom2019.D() % 60L,
                    startTimeFrom2019.b % 60L
            ));
        }
        return builder;
    }

    /**
     * Archive feed items are parsed with namespace processing on.
     */
    @Override
    public boolean shouldProcessNamespaces() {
        return true;
    }

    /**
     * Parcelable, so an episode can be passed between Android components.
     */
    public static final class Episode implements Parcelable {
        final public int episodeId;

        final public int archiveId;

        final public Uri linkUri;

        final public jf.c_2 pubDate;

        final public String programTitle;

        final public Uri segmentsUri;

        final public jf.c_2 slotDate;

        final public String description;

        final public Uri infoUri;

        final public String djName;

        public Episode(final int archiveId,
                final int episodeId,
                final Uri linkUri,
                final jf.c_2 pubDate,
                final String programTitle,
                final String description,
                final String djName,
                final Uri segmentsUri,
                final Uri infoUri,
                final jf.c_2 slotDate) {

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
            ArrayUtils.appendParts(builder, programTitle, '\'', ", description='");
            ArrayUtils.appendParts(builder, description, '\'', ", djName='");
            ArrayUtils.appendParts(builder, djName, '\'', ", infoUri=");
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
            public Episode createFromParcel(Parcel in) {
                return new Episode(in);
            }

            public Episode[] newArray(int size) {
                return new Episode[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match the private Parcel constructor exactly, or every later
         * field is read from the wrong slot. pubDate and slotDate must not be null. Each is
         * written as a long and rebuilt with jf.c_2.x.
         */
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(episodeId);
            dest.writeInt(archiveId);
            dest.writeParcelable(linkUri, flags);
            dest.writeLong(pubDate.G());
            dest.writeString(programTitle);
            dest.writeParcelable(segmentsUri, flags);
            dest.writeLong(slotDate.G());
            dest.writeString(description);
            dest.writeParcelable(infoUri, flags);
            dest.writeString(djName);
        }

        /**
         * Compares all ten fields, the same set hashCode uses, so equal episodes always hash
         * alike.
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

        /**
         * Reads fields in the same order writeToParcel writes them. The class loader is needed to
         * rebuild the Uri fields.
         */
        private Episode(Parcel in) {
            final ClassLoader loader = Episode.class.getClassLoader();
            episodeId = in.readInt();
            archiveId = in.readInt();
            linkUri = in.readParcelable(loader);
            pubDate = jf.c_2.x(in.readLong());
            programTitle = in.readString();
            segmentsUri = in.readParcelable(loader);
            slotDate = jf.c_2.x(in.readLong());
            description = in.readString();
            infoUri = in.readParcelable(loader);
            djName = in.readString();
        }
    }

    /**
     * Value key pairing an archive with a show. Two keys with the same archiveId and showId are
     * equal and hash alike, so they collapse to one map entry.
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

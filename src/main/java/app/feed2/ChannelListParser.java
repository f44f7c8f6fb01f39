/*
 * Fetches the channel list feed, parses it into an unmodifiable list of Channel objects with their
 * streams, and picks a preferred stream for playback. The constructor stores a request URL for
 * XmlLoader. parse walks the channels element and hands each channel to parseChannel, which hands
 * each stream to parseStream. Every level skips unknown tags so the parser stays aligned with end
 * tags. findChannel first tries the valid streams that pass AacFilter, then those that fail it,
 * then the first valid stream. Channel and Stream are Parcelable value objects, and Station maps
 * fixed stream ids to art and logo URIs.
 */
package app.feed2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.feed.XmlLoader;
import app.util.AppHelpers;
import okhttp3.HttpUrl;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.function.Predicate;

public final class ChannelListParser extends XmlLoader {
    /**
     * Unmodifiable set built from the annimon stream, so adding to it throws
     * UnsupportedOperationException; membership is case-sensitive, so "MP3" is not in it.
     */
    public static final Set<String> AUDIO_FORMATS = com.annimon.stream.Stream.of(new String[]{"mp3", "aac"})
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Unmodifiable, case-sensitive set of web formats, built the same way as AUDIO_FORMATS.
     */
    public static final Set<String> WEB_FORMATS = com.annimon.stream.Stream.of(new String[]{"html"})
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Passes fresh to XmlLoader unchanged, then builds the request as the application's base URL
     * plus /channels_feed.php?xml=1&allow_aac=1.
     */
    public ChannelListParser(Context context, boolean fresh) {
        super(context, fresh);

        final HttpUrl.Builder b = WFMUApplication.newWfmuUrlBuilder();
        b.addPathSegment("channels_feed.php");
        b.addQueryParameter("xml", String.valueOf(1));
        b.addQueryParameter("allow_aac", String.valueOf(1));
        final HttpUrl request = b.build();

        // The request field is assigned while holding this object's monitor, so any thread that
        // later synchronizes on the same object sees the built URL.
        synchronized (this) {
            this.request = request;
        }
    }

    /**
     * Picks one stream in three stages and returns null when no stream passes ValidFormatFilter; a
     * null streams argument throws NullPointerException. Example with filter null and streams [X
     * invalid, Y valid failing AacFilter, Z valid passing it]: list is [Y, Z], the first stage
     * yields Z and Z is returned. If filter had removed Z, the second stage would run on [Y] and
     * fall back to Y.
     */
    public static Channel.Stream findChannel(Iterable<Channel.Stream> streams,
                                             Function<com.annimon.stream.Stream<Channel.Stream>, com.annimon.stream.Stream<Channel.Stream>> filter) {
        Objects.requireNonNull(streams);
        // Collects the valid streams into a list by hand, through the collector's supplier,
        // accumulator and finisher, which gives the same result as collect(Collectors.toList()).
        final LazyIterator iterator = new LazyIterator<>(streams);
        final ObjFilter validStreams = new ObjFilter<>(iterator, ValidFormatFilter.INSTANCE);
        final Collector collector = (Collector) Collectors.toList();
        final Object container = collector.supplier().get();
        while (validStreams.hasNext()) {
            collector.accumulator().accept(container, validStreams.next());
        }
        final Function finisher = collector.finisher();
        // A collector without a finisher leaves its container as the final result, so the
        // container itself is used as the list.
        final List list = (List) (finisher != null ? finisher.apply(container) : container);

        final AacFilter aacFilter = AacFilter.INSTANCE;
        // A null filter is replaced with ListCast.INSTANCE, and both lookup stages then use that
        // replacement.
        if (filter == null) {
            filter = (Function) ListCast.INSTANCE;
        }
        final com.annimon.stream.Stream all = com.annimon.stream.Stream.of(list);
        // The filter function receives a stream that already holds only AacFilter matches, so it
        // can reorder or drop entries but cannot pull in other streams; the first element it
        // yields wins.
        Object match = filter.apply(all.filter(aacFilter)).findFirst().orElse(null);
        // Fall back to the non-AAC streams, then to the first valid stream.
        if (match == null) {
            Objects.requireNonNull(list);
            // Iterates the list again instead of reusing all, because the first lookup has already
            // read from all.
            final LazyIterator listIterator = new LazyIterator<>(list);
            final Predicate notAac = Predicate.Util.negate(aacFilter);
            final com.annimon.stream.Stream others = com.annimon.stream.Stream.of(new ObjFilter<>(listIterator, notAac));
            Objects.requireNonNull(filter);
            // The orElse argument is computed even when a match exists, and list.get(0) is only
            // called for a non-empty list; an empty list gives null.
            match = (Channel.Stream) filter.apply(others).findFirst()
                    .orElse(!list.isEmpty() ? (Channel.Stream) list.get(0) : null);
        }
        return (Channel.Stream) match;
    }

    /**
     * Matches the type of findChannel's filter parameter, so it can be passed as that argument.
     */
    public static final Function<com.annimon.stream.Stream<Channel.Stream>, com.annimon.stream.Stream<Channel.Stream>> MAIN_STREAM_FILTER
            = EpisodeSortMapper.INSTANCE;

    /**
     * Same type as MAIN_STREAM_FILTER and usable as findChannel's filter.
     */
    public static final Function<com.annimon.stream.Stream<Channel.Stream>, com.annimon.stream.Stream<Channel.Stream>> DEFAULT_FILTER
            = SlotSortMapper.INSTANCE;

    /**
     * Immutable channel record. Equality and hashing cover all five fields, and streams are
     * compared element by element through List.equals.
     */
    public static final class Channel implements Parcelable {
        /**
         * Android uses this creator to rebuild channels from a Parcel; it delegates to the Parcel
         * constructor below.
         */
        public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<>() {
            @Override
            public Channel createFromParcel(Parcel source) {
                return new Channel(source);
            }

            @Override
            public Channel[] newArray(int size) {
                return new Channel[size];
            }
        };

        public final int channelId;
        public final String title;
        public final Uri scheduleUrl;
        public final Uri infoUrl;
        /**
         * Stored as given, not copied; parseChannel supplies a trimmed ArrayList.
         */
        public final List<Stream> streams;

        public Channel(int channelId, String title, Uri scheduleUrl, Uri infoUrl, List<Stream> streams) {
            this.channelId = channelId;
            this.title = title;
            this.scheduleUrl = scheduleUrl;
            this.infoUrl = infoUrl;
            this.streams = streams;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Channel channel = (Channel) o;

            if (channelId != channel.channelId) return false;
            if (!Objects.equals(title, channel.title)) return false;
            if (!Objects.equals(scheduleUrl, channel.scheduleUrl))
                return false;
            if (!Objects.equals(infoUrl, channel.infoUrl))
                return false;
            //noinspection SimplifiableIfStatement
            if (!Objects.equals(streams, channel.streams))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so channels that are equal also
            // have equal hashes.
            return Objects.hash(channelId, title, scheduleUrl, infoUrl, streams);
        }

        // Parcelable methods
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order of id, title, two Uris and the typed stream list must match the read
         * order in the Parcel constructor, or fields come back shifted.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.channelId);
            dest.writeString(this.title);
            dest.writeParcelable(this.scheduleUrl, flags);
            dest.writeParcelable(this.infoUrl, flags);
            dest.writeTypedList(this.streams);
        }

        /**
         * Reads fields in the order writeToParcel wrote them; Uris are loaded with the Uri class
         * loader, and streams are rebuilt through Stream.CREATOR into a new list.
         */
        public Channel(Parcel in) {
            this.channelId = in.readInt();
            this.title = in.readString();
            this.scheduleUrl = in.readParcelable(Uri.class.getClassLoader());
            this.infoUrl = in.readParcelable(Uri.class.getClassLoader());
            this.streams = in.createTypedArrayList(Stream.CREATOR);
        }

        /**
         * One playable stream of a channel. bitrate is a boxed Integer so that a missing value can
         * stay null.
         */
        public static final class Stream implements Parcelable {
            public static final Parcelable.Creator<Stream> CREATOR
                    = new Parcelable.Creator<>() {
                @Override
                public Stream createFromParcel(Parcel source) {
                    return new Stream(source);
                }

                @Override
                public Stream[] newArray(int size) {
                    return new Stream[size];
                }
            };

            public final String title;
            public final String format;
            public final Uri directUrl;
            public final Uri metafileUrl;
            /**
             * Null when the feed gives no bitrate element or a value that is not an integer.
             */
            public final Integer bitrate;

            public Stream(String title, String format, Uri directUrl, Uri metafileUrl,
                          Integer bitrate) {
                this.title = title;
                this.format = format;
                this.directUrl = directUrl;
                this.metafileUrl = metafileUrl;
                this.bitrate = bitrate;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;

                if (o == null || getClass() != o.getClass()) return false;

                final Stream stream = (Stream) o;

                if (!Objects.equals(title, stream.title)) return false;
                if (!Objects.equals(format, stream.format)) return false;
                if (!Objects.equals(directUrl, stream.directUrl))
                    return false;
                if (!Objects.equals(metafileUrl, stream.metafileUrl))
                    return false;
                return Objects.equals(bitrate, stream.bitrate);
            }

            @Override
            public int hashCode() {
                // Uses the same five fields as equals, so the hashCode contract holds.
                return Objects.hash(title, format, directUrl, metafileUrl, bitrate);
            }

            // Parcelable methods
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.title);
                dest.writeString(this.format);
                dest.writeParcelable(this.directUrl, flags);
                dest.writeParcelable(this.metafileUrl, flags);
                // A presence byte comes before the value. Bitrate 128 writes byte 1 followed by
                // int 128; null writes only byte 0.
                if (this.bitrate == null) {
                    dest.writeByte((byte) 0);
                } else {
                    dest.writeByte((byte) 1);
                    dest.writeInt(this.bitrate);
                }
            }

            public Stream(Parcel in) {
                this.title = in.readString();
                this.format = in.readString();
                this.directUrl = in.readParcelable(Uri.class.getClassLoader());
                this.metafileUrl = in.readParcelable(Uri.class.getClassLoader());
                // Reads the presence byte first, so an int is read only when one was written.
                if (in.readByte() == 0) {
                    this.bitrate = null;
                } else {
                    this.bitrate = in.readInt();
                }
            }
        }
    }

    /**
     * Stations with fixed numeric stream ids, which are not consecutive (1, 4, 6, 8).
     */
    public enum Station {
        WFMU(1),
        GIVE_THE_DRUMMER_RADIO(4),
        ROCK_N_SOUL_ICHIBAN(6),
        SHEENAS_JUNGLE_ROOM(8);

        public final int streamId;

        Station(int streamId) {
            this.streamId = streamId;
        }

        /**
         * Linear search over the constants; an unknown id such as 2 returns null.
         */
        public static Station fromId(int id) {
            for (Station s : values()) {
                if (s.streamId == id) {
                    return s;
                }
            }

            return null;
        }

        /**
         * Builds the developer base URL plus /assets/woofmoo/streams/<streamId>/art.webp; for id 6
         * the path ends in /streams/6/art.webp. The result is an android Uri, returned with the
         * static type Object.
         */
        public Object getArtUri() {
            final HttpUrl.Builder b = WFMUApplication.newDeveloperUrlBuilder();
            b.addPathSegment("assets");
            b.addPathSegment("woofmoo");
            b.addPathSegment("streams");
            b.addPathSegment(Integer.toString(streamId));
            b.addPathSegment("art.webp");
            return Uri.parse(b.build().toString());
        }

        /**
         * Same path as getArtUri, but ending in logo.webp instead of art.webp.
         */
        public Object getLogoUri() {
            final HttpUrl.Builder b = WFMUApplication.newDeveloperUrlBuilder();
            b.addPathSegment("assets");
            b.addPathSegment("woofmoo");
            b.addPathSegment("streams");
            b.addPathSegment(Integer.toString(streamId));
            b.addPathSegment("logo.webp");
            return Uri.parse(b.build().toString());
        }
    }

    /**
     * require throws XmlPullParserException unless the parser is on a channels start tag. The loop
     * ends at the first END_TAG it reaches, so each child must be consumed through its own end
     * tag.
     */
    @Override
    public Object parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "channels");

        final ArrayList<Channel> channels = new ArrayList<>(5);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "channel" -> {
                        final Channel channel = parseChannel(parser);
                        // Channels without a usable id come back as null and are left out.
                        if (channel != null) {
                            channels.add(channel);
                        }
                    }

                    default -> AppHelpers.skipCurrentTag(parser);
                }
            }
        }

        // Trims the spare capacity, then returns a read-only view typed as Object.
        channels.trimToSize();
        return Collections.unmodifiableList(channels);
    }

    /**
     * The parser must be on a channel start tag. The method returns null, after skipping the whole
     * element, when the id attribute is missing or not an integer (parseInt throws
     * NumberFormatException for null as well as for text such as "abc").
     */
    private static Channel parseChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "channel");

        int channelId;
        try {
            channelId = Integer.parseInt(parser.getAttributeValue(null, "id"));
        } catch (NumberFormatException e) {
            // Skipping moves the parser past this channel's end tag, so the caller's loop does not
            // stop early on an end tag inside it.
            AppHelpers.skipCurrentTag(parser);
            return null;
        }

        String title = null;
        ArrayList<Channel.Stream> streams = new ArrayList<>(3);
        Uri scheduleUrl = null;
        Uri infoUrl = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    // Every streams element adds its parsed streams to the channel in document
                    // order, so several streams blocks add up.
                    case "streams" -> {
                        parser.require(XmlPullParser.START_TAG, null, "streams");

                        final List<Channel.Stream> newStreams = new ArrayList<>();
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "stream" -> {
                                        final Channel.Stream stream = parseStream(parser);
                                        if (stream != null) {
                                            newStreams.add(stream);
                                        }
                                    }

                                    default -> AppHelpers.skipCurrentTag(parser);
                                }
                            }
                        }
                        streams.addAll(newStreams);
                    }

                    // nextText leaves the parser on the element's end tag, so the loop's next()
                    // continues with the following sibling; if the element repeats, the last one
                    // wins.
                    case "scheduleUrl" -> {
                        final String url = parser.nextText();
                        if (url != null) {
                            scheduleUrl = Uri.parse(url);
                        }
                    }

                    case "infoUrl" -> {
                        final String url = parser.nextText();
                        if (url != null) {
                            infoUrl = Uri.parse(url);
                        }
                    }

                    // title is reset for each titles element, and inside it the first non-empty
                    // title is kept.
                    case "titles" -> {
                        parser.require(XmlPullParser.START_TAG, null, "titles");

                        title = null;
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "title" -> {
                                        // Once a non-empty title is set, later title elements are
                                        // skipped; continue here restarts the enclosing while
                                        // loop.
                                        if (!TextUtils.isEmpty(title)) {
                                            AppHelpers.skipCurrentTag(parser);
                                            continue;
                                        }
                                        title = parser.nextText();
                                    }

                                    default -> AppHelpers.skipCurrentTag(parser);
                                }
                            }
                        }
                    }

                    default -> AppHelpers.skipCurrentTag(parser);
                }
            }
        }

        // Drops the spare capacity left over from the initial size of 3.
        streams.trimToSize();
        return new Channel(channelId, title, infoUrl, scheduleUrl, streams);
    }

    /**
     * The parser must be on a stream start tag. format is taken from the attribute as written and
     * is null when the attribute is absent.
     */
    private static Channel.Stream parseStream(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "stream");

        final String format = parser.getAttributeValue(null, "format");
        String title = null;
        Uri directUrl = null;
        Uri metafileUrl = null;
        Integer bitrate = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "titles" -> {
                        parser.require(XmlPullParser.START_TAG, null, "titles");

                        // Only titles whose context attribute is "web", in any letter case, are
                        // read; if several match, the last one wins.
                        title = null;
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "title" -> {
                                        // A missing context attribute makes the comparison false,
                                        // so such titles are skipped.
                                        if (!"web".equalsIgnoreCase(parser.getAttributeValue(null, "context"))) {
                                            AppHelpers.skipCurrentTag(parser);
                                            continue;
                                        }

                                        title = parser.nextText();
                                    }

                                    default -> AppHelpers.skipCurrentTag(parser);
                                }
                            }
                        }
                    }

                    case "directUrl" -> {
                        // If the element repeats, the last value wins.
                        directUrl = Uri.parse(parser.nextText());
                    }

                    case "metafileUrl" -> {
                        metafileUrl = Uri.parse(parser.nextText());
                    }

                    case "bitrate" -> {
                        try {
                            // nextText runs before parseInt, so the element is consumed even when
                            // its text is not a number. A value like "128kbps" leaves bitrate at
                            // its previous value.
                            bitrate = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    default -> AppHelpers.skipCurrentTag(parser);
                }
            }
        }

        // Streams without a metafileUrl element are dropped; parseChannel ignores the null result.
        if (metafileUrl == null) {
            return null;
        }
        return new Channel.Stream(title, format, metafileUrl, directUrl, bitrate);
    }
}

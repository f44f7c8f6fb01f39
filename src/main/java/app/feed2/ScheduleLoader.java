/*
 * Loads one channel's daily schedule as XML and turns it into an unmodifiable list of Slot
 * objects. The constructor sets the inherited request URL, and parse walks each <slot> through
 * parseSlot, which uses parseShow for the nested <show>. A slot without both a valid time range
 * and a show is dropped. Slot and Show are Parcelable, and each writeToParcel must write fields in
 * exactly the order its Parcel constructor reads them.
 */
package app.feed2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import androidx.collection.ArrayMap;
import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.feed.XmlLoader;
import util.ArrayUtils;
import app.util.AppHelpers;
import app.util2.ThreeTenParcelables;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;

public final class ScheduleLoader extends XmlLoader {
    /**
     * Channel number, sent as the "c" query parameter.
     */
    public final int channelId;

    public ScheduleLoader(Context context, int channel) {
        super(context);
        this.channelId = channel;

        // playingtoday.php?xml=1&c=<channel>
        var builder = WFMUApplication.newWfmuUrlBuilder();
        builder.addPathSegment("playingtoday.php");
        builder.addQueryParameter("xml", String.valueOf(1));
        builder.addQueryParameter("c", String.valueOf(channel));
        var scheduleUrl = builder.build();
        // The request field belongs to XmlLoader; it is assigned while holding this loader's
        // monitor.
        synchronized (this) {
            request = scheduleUrl;
        }
    }

    public static final class Slot
            implements Parcelable, Cloneable {
        /**
         * Constants are parcelled by ordinal, so reordering them changes how previously parcelled
         * slots decode.
         */
        public enum Special {
            WEB_ONLY("webOnly"), PREEMPTION("preemption");
            public final String label;
            Special(String label) {
                this.label = label;
            }
        }
        /**
         * Range.create requires lower <= upper, which parseSlot enforces by dropping slots whose
         * start is after their end.
         */
        public final Range<Instant> timeRange;
        public final EnumSet<Special> specials;
        public final String specialTitle;
        public final Show show;
        public Slot(Range<Instant> timeRange, EnumSet<Special> specials, String specialTitle, Show show) {
            this.timeRange = timeRange;
            this.specials = specials;
            this.specialTitle = specialTitle;
            this.show = show;
        }
        /**
         * Two slots are equal when range, specials set, specialTitle (compared null-safely) and
         * show all match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || Slot.class != obj.getClass())
                return false;
            Slot slot = (Slot) obj;
            if (!timeRange.equals(slot.timeRange))
                return false;
            if (!specials.equals(slot.specials))
                return false;
            if (!Objects.equals(specialTitle, slot.specialTitle))
                return false;
            return show.equals(slot.show);
        }
        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, keeping the equals/hashCode
            // contract.
            return Objects.hash(timeRange, specials, specialTitle, show);
        }
        @Override
        public String toString() {
            var b = ArrayUtils.newStringBuilder("Slot{timeRange=");
            b.append(timeRange);
            b.append(", specials=");
            b.append(specials);
            b.append(", specialTitle='");
            ArrayUtils.appendQuoted(b, specialTitle, '\'', ", show=");
            b.append(show);
            b.append('}');
            return b.toString();
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is lower, upper, specials ordinals, specialTitle, show; Slot(Parcel)
            // reads back in this same order.
            ThreeTenParcelables.writeInstant(dest, timeRange.getLower());
            ThreeTenParcelables.writeInstant(dest, timeRange.getUpper());
            // specials are parcelled as their ordinals
            var specialsStream = Stream.of(specials);
            ToIntFunction<Special> toOrdinal = Enum::ordinal;
            // Each special becomes its ordinal, so {PREEMPTION} is written as the array [1] and an
            // empty set as [].
            dest.writeIntArray(Operators.toIntArray(new ObjMapToInt<>(specialsStream.iterator(), toOrdinal)));
            dest.writeString(specialTitle);
            dest.writeParcelable(show, flags);
        }
        /**
         * Copies only the show; the time range and the same EnumSet instance are shared with the
         * original, so changing one slot's specials changes both.
         */
        public Slot(Slot other) {
            this(other.timeRange, other.specials, other.specialTitle, new Show(other.show));
        }
        public static final Creator<Slot> CREATOR = new Creator<>() {
            @Override
            public Slot createFromParcel(Parcel source) {
                return new Slot(source);
            }
            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };
        /**
         * Reads the fields in the order writeToParcel wrote them.
         */
        public Slot(Parcel source) {
            timeRange = Range.create(ThreeTenParcelables.INSTANT_CREATOR.createFromParcel(source),
                    ThreeTenParcelables.INSTANT_CREATOR.createFromParcel(source));
            Special[] values = Special.values();
            specials = EnumSet.noneOf(Special.class);
            var ordinals = IntStream.of(source.createIntArray());
            // Each parcelled int is passed, together with the Special.values() array, to
            // IndexedItems, and the resulting objects go into the list collected below.
            Iterator iterator = new IntMapToObj<>(ordinals.iterator(), new IndexedItems(values));
            Collector collector = Collectors.toList();
            var collectorImpl = (Collector) collector;
            // Runs the toList collector by hand: the supplier creates the container, the
            // accumulator adds each element, and the finisher, when present, produces the final
            // collection.
            Object container = collectorImpl.supplier().get();
            while (iterator.hasNext())
                collectorImpl.accumulator().accept(container, iterator.next());
            Function finisher = collectorImpl.finisher();
            specials.addAll((Collection) (finisher != null ? finisher.apply(container) : container));
            specialTitle = source.readString();
            // Show's own class loader is passed so its CREATOR can be found while unparcelling.
            show = source.readParcelable(Show.class.getClassLoader());
        }
    }
    public static final class Show
            implements Parcelable {
        /**
         * parseShow only builds a Show when showId is non-empty; title, sortTitle and description
         * may be null.
         */
        public final String showId, title, sortTitle;
        public final String[] djNames;
        public final String description;
        public Show(String showId, String title, String sortTitle, String[] djNames, String description) {
            this.showId = showId;
            this.title = title;
            this.sortTitle = sortTitle;
            this.djNames = djNames;
            this.description = description;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || Show.class != obj.getClass())
                return false;
            Show show = (Show) obj;
            if (!showId.equals(show.showId))
                return false;
            if (!Objects.equals(title, show.title))
                return false;
            if (!Objects.equals(sortTitle, show.sortTitle))
                return false;
            if (!Arrays.equals(djNames, show.djNames))
                return false;
            return Objects.equals(description, show.description);
        }
        @Override
        public int hashCode() {
            int result = Objects.hash(showId, title, sortTitle, description);
            // djNames is hashed by content, matching the Arrays.equals check in equals.
            result = 31 * result + Arrays.hashCode(djNames);
            return result;
        }
        @Override
        @SuppressWarnings("StringBufferReplaceableByString")
        public String toString() {
            var b = ArrayUtils.newStringBuilder("Show{id='");
            ArrayUtils.appendQuoted(b, showId, '\'', ", title='");
            ArrayUtils.appendQuoted(b, title, '\'', ", sortTitle='");
            ArrayUtils.appendQuoted(b, sortTitle, '\'', ", djNames=");
            b.append(Arrays.toString(djNames));
            b.append(", description='");
            b.append(description);
            b.append('\'');
            b.append('}');
            return b.toString();
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the argument order read in Show(Parcel): id, title, sortTitle,
            // djNames, description.
            dest.writeString(showId);
            dest.writeString(title);
            dest.writeString(sortTitle);
            dest.writeStringArray(djNames);
            dest.writeString(description);
        }
        public Show(Show other) {
            // The djNames array is shared with the original rather than copied.
            this(other.showId, other.title, other.sortTitle, other.djNames, other.description);
        }
        public static final Creator<Show> CREATOR = new Creator<>() {
            @Override
            public Show createFromParcel(Parcel source) {
                return new Show(source);
            }
            @Override
            public Show[] newArray(int size) {
                return new Show[size];
            }
        };
        public Show(Parcel source) {
            this(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.createStringArray(),
                    source.readString()
            );
        }
    }

    @Override
    public Object parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each child is either fully consumed by parseSlot or passed to skipCurrentTag, so the
        // END_TAG ending this loop is the one for <schedule>.
        parser.require(XmlPullParser.START_TAG, null, "schedule");
        var slots = new ArrayList<Slot>();
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName()) {
                case "slot":
                    var slot = parseSlot(parser);
                    if (slot != null)
                        slots.add(slot);
                    break;
                default:
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }
        // The list is trimmed and wrapped read-only before being returned.
        slots.trimToSize();
        return Collections.unmodifiableList(slots);
    }

    // null non-recoverable
    private static Slot parseSlot(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Child elements may appear in any order, and a repeated child overwrites what an earlier
        // one set.
        parser.require(XmlPullParser.START_TAG, null, "slot");
        Range<Instant> timeRange = null;
        Show show = null;
        EnumSet<Slot.Special> specials = null;
        String specialTitle = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName()) {
                case "dateRange":
                    parser.require(XmlPullParser.START_TAG, null, "dateRange");
                    // noinspection RedundantTypeArguments
                    var dateRangeMap = new ArrayMap<String, Instant>(2);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        var tagName = parser.getName();
                        try {
                            switch (tagName) {
                                case "startDatetime":
                                case "endDatetime":
                                    // The timestamp is in whole seconds: unixTimestamp="3600"
                                    // gives an Instant 3600 seconds after the epoch; a missing
                                    // attribute leaves the key absent.
                                    var value = parser.getAttributeValue(null, "unixTimestamp");
                                    if (value != null)
                                        dateRangeMap.put(tagName, Instant.ofEpochSecond(Long.parseLong(value)));
                                    break;
                            }
                        }
                        catch (NumberFormatException ignored) {
                        }
                        finally {
                            // Runs whether or not the value was read, so every child of
                            // <dateRange> is handed to skipCurrentTag before the next sibling is
                            // read.
                            AppHelpers.skipCurrentTag(parser);
                        }
                    }
                    var startDate = dateRangeMap.getOrDefault("startDatetime", null);
                    var endDate = dateRangeMap.getOrDefault("endDatetime", null);
                    // Both ends are needed; a start after the end, for example start 200 and end
                    // 100, makes Range.create throw, and the range is left null.
                    if (startDate != null && endDate != null) {
                        try {
                            timeRange = Range.create(startDate, endDate);
                        }
                        catch (IllegalArgumentException ignored) {
                            timeRange = null;
                        }
                    }
                    else {
                        timeRange = null;
                    }
                    break;
                case "show":
                    show = parseShow(parser);
                    break;
                case "special":
                    parser.require(XmlPullParser.START_TAG, null, "special");
                    var specialValues = Stream.of(Slot.Special.values());
                    // FlagPredicate is given the parser while it still sits on the <special> start
                    // tag, where attributes are readable; the filter is drained before
                    // parser.next() moves on.
                    var flaggedSpecials = new ObjFilter<>(specialValues.iterator(), new FlagPredicate(parser));
                    var specialsList = new ArrayList<Slot.Special>();
                    while (flaggedSpecials.hasNext())
                        specialsList.add(flaggedSpecials.next());
                    // EnumSet.copyOf throws on an empty collection, so an empty match uses noneOf
                    // instead.
                    var specialsSet = specialsList.isEmpty() ? EnumSet.noneOf(Slot.Special.class)
                            : EnumSet.copyOf(specialsList);
                    var specialsPair = Pair.create(specialsSet, (String) null);
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        switch (parser.getName()) {
                            case "title":
                                // The title is trimmed, and a later <title> replaces an earlier
                                // one.
                                specialsPair = Pair.create(specialsPair.first, parser.nextText().trim());
                                break;
                            default:
                                AppHelpers.skipCurrentTag(parser);
                                break;
                        }
                    }
                    specials = specialsPair.first;
                    specialTitle = specialsPair.second;
                    break;
                default:
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }
        Slot slot;
        // A slot missing <special> gets an empty set, but one missing a valid range or a show
        // yields null and is skipped by parse.
        if (timeRange != null && show != null) {
            slot = new Slot(timeRange, specials != null ? specials : EnumSet.noneOf(Slot.Special.class),
                    specialTitle, show);
        }
        else {
            slot = null;
        }
        return slot;
    }

    /**
     * Returns null for a missing or empty id attribute, after skipping the whole element so the
     * caller's parser stays on the right tag.
     */
    public static Show parseShow(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "show");
        String showId = parser.getAttributeValue(null, "id");
        if (TextUtils.isEmpty(showId)) {
            AppHelpers.skipCurrentTag(parser);
            return null;
        }
        var djNames = new ArrayList<String>();
        String showTitle = null;
        String sortTitle = null;
        String description = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName()) {
                case "djNames":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        switch (parser.getName()) {
                            case "djName":
                                // Names are kept untrimmed, in document order.
                                djNames.add(parser.nextText());
                                break;
                            default:
                                AppHelpers.skipCurrentTag(parser);
                                break;
                        }
                    }
                    break;
                case "title":
                    // The sort attribute must be read before nextText, which moves the parser past
                    // the start tag where attributes are available.
                    sortTitle = parser.getAttributeValue(null, "sort");
                    showTitle = parser.nextText();
                    break;
                case "description":
                    description = parser.nextText();
                    break;
                default:
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }
        // Fields whose elements were absent stay null, but djNames is always an array, empty when
        // no <djName> was found.
        return new Show(showId, showTitle, sortTitle, djNames.toArray(new String[0]), description);
    }
}

/*
 * Holds one parsed now-playing record as an ExoPlayer metadata entry: title, artist, channel,
 * show, and whether the DJ is talking over a track. The static block compiles PATTERNS once, at
 * class load. Their named groups title, artist, channelName, showName and setBreak are exactly the
 * keys the public constructor reads from the maps it merges. formatTitle turns a raw title into
 * display text. The Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package app.metadata;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import app.util.AppHelpers;

import com.google.code.regexp.Pattern;

import com.einzelcode.woofmoo.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.metadata.Metadata;

public final class WfmuMetadataEntry implements Metadata.Entry {

    public final String title;
    public final String artist;
    public final String channelName;
    public final String showName;
    public final boolean setBreak;
    
    /**
     * Each pattern ending in 's show$ comes just before the same pattern without that suffix,
     * because the looser one also matches and would capture the 's show suffix into showName.
     * Greedy groups take the last possible " on " split. For example, "Song" by Band on WFMU on
     * Joe's show gives title Song, artist Band, channelName WFMU and showName Joe.
     */
    public static final Pattern[] PATTERNS;

    static {
        final Stream patternSources = Stream.of(new String[]{
                    "^(?<setBreak>Your DJ speaks) over \"(?<title>.+)\"\\s+by (?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^(?<setBreak>Your DJ speaks) over \"(?<title>.+)\"\\s+by (?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^(?<setBreak>Your DJ speaks) over \"(?<title>.+)\".+on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^(?<setBreak>Your DJ speaks) over \"(?<title>.+)\".+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^(?<setBreak>Your DJ speaks) over (?<title>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^(?<setBreak>Your DJ speaks) on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^(?<setBreak>Your DJ speaks) on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^\"(?<title>.+)\"\\s+by (?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^\"(?<title>.+)\"\\s+by (?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^\"(?<title>.+)\"\\s+on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^\"(?<title>.+)\"\\s+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^(?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)'s show$",
                    "^(?<artist>.+)\\s+on (?<channelName>.+)\\s+on (?<showName>.+)$",
                    "^A new set begins: (?<title>.+)$",
                    "^(?<artist>.+) - (?<title>.+) - for (?<channelName>.+)$",
                    "^(?<artist>.+) - (?<title>.+)$",
                    "^(?<artist>.+) - for (?<channelName>.+) - (?<title>.+)$"
                    });
        // Compile every pattern and copy the results into a pattern array.
        final Function<String, Pattern> compiler = Pattern::compile;
        // ObjMap applies Pattern.compile only when the loop below pulls each source, so a bad
        // pattern throws inside the loop and fails class initialization.
        final Iterator iterator = new ObjMap<>(patternSources.iterator(), compiler);
        final IntFunction arrayFactory = TrackArrayFactory.INSTANCE;
        final ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        final int size = list.size();
        // With the seventeen sources above, size is 17, so this guard cannot trip here.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Creates an Object array of the final length for toArray to fill. If Arrays.copyOf is
        // missing at runtime, the catch path builds the same array reflectively; it copies
        // nothing, because the template is empty.
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            final Object[] resized = (Object[]) Array.newInstance(template.getClass().getComponentType(), size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        // toArray yields an Object[], and casting that directly to Pattern[] would throw
        // ClassCastException. The elements are therefore copied into the Pattern[] from
        // TrackArrayFactory before the cast.
        final Object[] collected = list.toArray(template);
        final Object[] patterns = (Object[]) arrayFactory.apply(size);
        System.arraycopy(collected, 0, patterns, 0, size);
        PATTERNS = (Pattern[]) patterns;

        // CREATOR is assigned in this block instead of at its declaration, so it is set during the
        // same static initialization as PATTERNS.
        CREATOR = new Parcelable.Creator<WfmuMetadataEntry>() {
            @Override
            public WfmuMetadataEntry createFromParcel(Parcel in) {
                return new WfmuMetadataEntry(in);
            }

            @Override
            public WfmuMetadataEntry[] newArray(int size) {
                return new WfmuMetadataEntry[size];
            }
        };
    }
    
    /**
     * Merges the maps in iteration order, so a key found in several maps keeps the value from the
     * last one. A Collection argument only presizes the ArrayMap. setBreak is true when the
     * setBreak capture is non-empty; in these patterns that capture can only be the literal text
     * Your DJ speaks.
     */
    public WfmuMetadataEntry(Iterable<Map<String, String>> entries) {
        final Map<String, String> map;
        if (entries instanceof Collection) {
            int s = ((Collection) entries).size();
            map = new ArrayMap<>(s);
        } else {
            map = new ArrayMap<>();
        }
        for (final Map<String, String> entry : entries) {
            map.putAll(entry);
        }
        this.title = AppHelpers.trimOrNull(map.get("title"));
        this.artist = AppHelpers.trimOrNull(map.get("artist"));
        this.channelName = AppHelpers.trimOrNull(map.get("channelName"));
        this.showName = AppHelpers.trimOrNull(map.get("showName"));
        this.setBreak = !TextUtils.isEmpty(map.get("setBreak"));
    }
    
    /**
     * Trims the input first. A null or empty title gives the set-break string when
     * supportSetBreaks is set, and the unknown-title string otherwise. A bare "your dj speaks" or
     * "your dj speaks over", in any case, gives the set-break string only when supportSetBreaks is
     * set. Any other text is returned as is, or parsed as HTML when toHtml is set. For example, "
     * Your DJ Speaks " with supportSetBreaks true gives title_set_break.
     */
    public static CharSequence formatTitle(@NonNull final Context c, @Nullable final String str, boolean supportSetBreaks, boolean toHtml) {
        String s = str;
        if (null != s) s = s.trim();
        if (TextUtils.isEmpty(s)) {
            return c.getText(supportSetBreaks ? R.string.title_set_break : R.string.title_unknown);
        } else if (supportSetBreaks && ("your dj speaks".equalsIgnoreCase(s) || "your dj speaks over".equalsIgnoreCase(s))) {
            return c.getText(R.string.title_set_break);
        } else if (toHtml) return HtmlCompat.fromHtml(s, 0);
        else return s;
    }
    
    @Override
    public String toString() {
        return "WFMUMetadataEntry{" +
            "title='" + title + '\'' +
            ", artist='" + artist + '\'' +
            ", channelName='" + channelName + '\'' +
            ", showName='" + showName + '\'' +
            ", setBreak=" + setBreak +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.artist);
        parcel.writeString(this.channelName);
        parcel.writeString(this.showName);
        // writeValue boxes the boolean and records its type, so the reader must use readValue. The
        // order of these five writes must match the Parcel constructor.
        parcel.writeValue(this.setBreak);
    }

    public static final Parcelable.Creator<WfmuMetadataEntry> CREATOR;

    private WfmuMetadataEntry(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.channelName = in.readString();
        this.showName = in.readString();
        // readValue returns the Boolean boxed by writeToParcel; the cast unboxes it.
        this.setBreak = (boolean) in.readValue(null);
    }
}

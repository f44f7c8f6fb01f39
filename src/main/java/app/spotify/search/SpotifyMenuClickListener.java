/*
 * Handles clicks on the context menu of a track row in the Spotify search list. The fragment's
 * visibility decides whether the click is handled at all. The clicked position comes from the
 * RecyclerContextMenuInfo and is looked up in the fragment's adapter, and only SpotifyTrackItem
 * rows are acted on. Three menu ids forward the track or one of its URLs to fragment methods. The
 * share id builds a plain-text block of header and value lines from the track and sends it through
 * a chooser.
 */
package app.spotify.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import util.ArrayUtils;
import app.json.SpotifyAuth.JsonParsers;
import app.util2.DurationFormat;

import com.annimon.stream.operator.ObjZip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.items.IFlexible;
import com.annimon.stream.internal.Compat;

public final class SpotifyMenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final SpotifySearchFragment fragment;

    public SpotifyMenuClickListener(SpotifySearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        final SpotifySearchFragment fragment = this.fragment;
        boolean result = false;

        // While the fragment is not the user-visible page, the click is reported as unhandled by
        // returning false.
        if (fragment.getUserVisibleHint()) {
            final FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                    (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

            // A null menu info skips every action but still returns true, because result is set
            // once the visible check passes.
            if (menuInfo != null) {
                final IFlexible listItem = fragment.adapter.getItem(menuInfo.position);
                // Non-track rows return false here, and so does any menu id not matched below.
                if (!(listItem instanceof SpotifyTrackItem))
                    return result;

                final JsonParsers.Track track = ((SpotifyTrackItem) listItem).track;
                final int itemId = item.getItemId();
                if (itemId == R.id.spotify_track_open_web_page) {
                    fragment.resolveSpotifyIntent(track);
                } else if (itemId == R.id.spotify_track_copy_web_url) {
                    fragment.copyWebUrl(track.externalUrls.get("spotify"));
                } else if (itemId == R.id.spotify_track_copy_cover_image_url) {
                    fragment.copyWebUrl(track.album.getCoverImage().url);
                } else {
                    if (itemId != R.id.spotify_track_share)
                        return result;

                    Context context = fragment.requireContext();
                    final JsonParsers.Album album = track.album;
                    // A track without an album is still shared, with null passed as the album name
                    // and cover URL values.
                    final String albumName = album == null ? null : album.name;
                    final JsonParsers.Image coverImage = album == null ? null : album.getCoverImage();

                    // Non-empty artist names joined by commas.
                    Stream artists = Stream.of(track.artists);
                    // Each artist is mapped by DataFieldExtractor, and empty or null strings are
                    // filtered out; for example, the values A, an empty string and B join to "A,
                    // B".
                    ObjMap names = new ObjMap<>(artists.iterator(), DataFieldExtractor.INSTANCE);
                    Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
                    Predicate notEmpty = Predicate.Util.negate(isEmpty);
                    ObjFilter nonEmptyNames = new ObjFilter<>(names, notEmpty);
                    ArrayList nameList = new ArrayList<>();
                    while (nonEmptyNames.hasNext()) {
                        nameList.add(nonEmptyNames.next());
                    }
                    int size = nameList.size();
                    // Rejects a count at or above the largest array size that the next steps may
                    // allocate.
                    if (size >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    // Copying a zero-length array to size gives an array of that length for
                    // toArray to fill. When Arrays.copyOf is not available, the Compat path builds
                    // the same, and its arraycopy copies nothing because the source is empty.
                    Object[] array = new Object[0];
                    try {
                        array = Arrays.copyOf(array, size);
                    } catch (NoSuchMethodError e) {
                        Object[] resized = (Object[]) Compat.newArrayCompat(array, size);
                        System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
                        array = resized;
                    }
                    Object[] filled = nameList.toArray(array);
                    // toArray returned an Object array, so its elements are copied into a String
                    // array of the same size for joining.
                    String[] nameArray = new String[size];
                    System.arraycopy(filled, 0, nameArray, 0, size);
                    String artistNames = TextUtils.join(", ", nameArray);

                    // Each header is paired with its value; null lines are dropped and the rest joined.
                    Stream headers = IntStream.of(
                            R.string.header_title,
                            R.string.header_album,
                            R.string.header_cover_image_url,
                            R.string.header_artist,
                            R.string.header_track_number,
                            R.string.header_disc_number,
                            R.string.header_duration,
                            R.string.header_explicit,
                            R.string.header_web_url,
                            R.string.header_preview_url).boxed();
                    // The values must keep the same order as the ten header ids above. The zip
                    // pairs them by position and stops at the shorter list, so a value added here
                    // without a header is left out.
                    Stream values = Stream.of(new Object[]{
                            track.name,
                            albumName,
                            coverImage != null ? coverImage.url : null,
                            artistNames,
                            track.trackNumber,
                            track.discNumber,
                            DurationFormat.formatDuration(track.duration, DurationFormat.DurationStyle.LONG, context),
                            track.explicit,
                            track.externalUrls.get("spotify"),
                            track.previewUrl});
                    // Each value is turned into text by StringifyFunction before it meets its
                    // header.
                    ObjMap valueTexts = new ObjMap<>(values.iterator(), StringifyFunction.INSTANCE);
                    FormatTitleFunction formatTitle = new FormatTitleFunction(fragment);
                    Iterator headerIterator = headers.iterator();
                    Objects.requireNonNull(headerIterator);
                    // FormatTitleFunction, built with the fragment, combines each header id and
                    // its text into one line; the filter below keeps only non-null lines.
                    ObjZip lines = new ObjZip<>(headerIterator, valueTexts, formatTitle);
                    Predicate nonNull = Predicate.Util.notNull();
                    ObjFilter nonNullLines = new ObjFilter<>(lines, nonNull);
                    Collector collector = (Collector) Collectors.toList();
                    Object container = collector.supplier().get();
                    while (nonNullLines.hasNext()) {
                        Object line = nonNullLines.next();
                        collector.accumulator().accept(container, line);
                    }
                    // With no finisher, the accumulated list is itself the result passed to join.
                    Function finisher = collector.finisher();
                    String text = TextUtils.join("\n",
                            (Iterable) (finisher != null ? finisher.apply(container) : container));

                    // If no line survives, the text is empty and nothing is shared.
                    if (!TextUtils.isEmpty(text)) {
                        Intent intent = ArrayUtils.createIntent(
                                Intent.ACTION_SEND, "text/plain",
                                Intent.EXTRA_TEXT, text);

                        PackageManager pm = fragment.requireContext().getPackageManager();
                        // The chooser is built only when some activity accepts the send intent,
                        // and it is resolved again before being started.
                        if (intent.resolveActivity(pm) != null) {
                            // Show a chooser; a SecurityException from starting it is ignored.
                            intent = Intent.createChooser(intent, fragment.getText(R.string.title_share_via));
                            try {
                                if (intent.resolveActivity(pm) != null)
                                    fragment.startActivity(intent);

                            } catch (SecurityException ignored) { }
                        }
                    }
                }
            }

            // Every path that passes the visible check and avoids an early return reports the
            // click as handled.
            result = true;
        }

        return result;
    }
}

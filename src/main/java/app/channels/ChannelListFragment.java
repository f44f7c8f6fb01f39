/*
 * Adapter for the channel cards that also holds what ChannelItem reads while binding: live
 * segments by channel id, the now-playing id and URI, the shared tile background and a weak
 * context reference. Click and context-menu callbacks come from the one listeners object given to
 * the constructor, and the per-holder listeners reach them through this adapter.
 */
package app.channels;

import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import app.ui.headers.StickyHeaderAdapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;

/**
 * Adapter for the channel items, holding the live segments and now-playing state per channel.
 */
public final class ChannelListFragment extends StickyHeaderAdapter<ChannelItem> {
    public static final int DEFAULT_POSITION;

    static {
        DEFAULT_POSITION = 0;
        final String[] keys = {"LIVE_SEGMENTS"};
        final Stream prefix = Stream.of(new String[] {ChannelListFragment.class.getName()});
        final Stream suffixes = Stream.of(keys);
        TextUtils.join(".", Stream.concat(prefix,
                suffixes.map(UpperCaseFunction.INSTANCE))
                .toArray(StringArrayFactory.INSTANCE));
    }

    public ChannelListFragment(final List<ChannelItem> items,
                        @NonNull final Object listeners, @NonNull final Context context) {
        super(null, listeners, true);
        // Weak so the adapter does not keep the context alive; get() may return null, which
        // createViewHolder checks.
        contextRef = new WeakReference<>(context);
        // The listeners object must implement both interfaces, otherwise one of these casts throws
        // ClassCastException.
        itemClickListener = (OnItemClickListener) listeners;
        contextMenuListener = (View.OnCreateContextMenuListener) listeners;
    }

    @Override
    public void onRestoreInstanceState(@Nullable final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle out) {
        super.onSaveInstanceState(out);
    }

    public final WeakReference<Context> contextRef;
    public OnItemClickListener itemClickListener;
    public View.OnCreateContextMenuListener contextMenuListener;

    /**
     * Built lazily by ChannelItem.createViewHolder and shared as the background of every segment
     * image.
     */
    public BitmapDrawable tileDrawable;

    /**
     * Keyed by channelId; a channel with no entry has no live segment.
     */
    public final SparseArray<LiveShowLoader.LiveSegment> segmentsByChannel = new SparseArray<>();
    /**
     * Read together with nowPlayingUri in bindViewHolder; a null id marks no channel as playing.
     */
    public Integer nowPlayingChannelId;
    public Uri nowPlayingUri;

    /**
     * Linear scan over all items, returning the first position whose channel id matches, or -1.
     * Example: ids [3, 7] give 1 for 7 and -1 for 5.
     */
    public final int findPositionByChannelId(final int channelId) {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            final ChannelItem item = getItem(i);
            final int otherChannelId = item == null ? 0 : item.channel.channelId;
            if (item != null && otherChannelId == channelId) {
                return i;
            }
        }
        return -1;
    }

    public List<ChannelListParser.Channel> getChannels() {
        // select keeps only ChannelItem entries, dropping any other item types.
        final Stream items = Stream.of(getCurrentItems()).select(ChannelItem.class);
        final Iterator iterator = new ObjMap<>(items.iterator(), ChannelItemToChannel.INSTANCE);
        final Collector collector = Collectors.toList();
        // Same steps as Stream.collect: make the container, accumulate each channel, then apply
        // the finisher if one exists.
        final Object container = ((Collector) collector).supplier().get();
        while (iterator.hasNext()) {
            final Object channel = iterator.next();
            ((Collector) collector).accumulator().accept(container, channel);
        }
        final Function finisher = ((Collector) collector).finisher();
        return (List) (finisher != null ? finisher.apply(container) : container);
    }

    public LiveShowLoader.LiveSegment getSegmentForChannel(final int channelId) {
        // Returns null when the channel has no stored segment.
        return segmentsByChannel.get(channelId);
    }

    /**
     * Payload that makes bindViewHolder refresh tokens, text and art without reloading the logo.
     */
    public enum ChangeType {
        CHANGE_LIVE_SEGMENT,
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Menu info carrying the adapter position of the card whose menu is being built.
     */
    public interface ContextMenuPositionInfo extends ContextMenu.ContextMenuInfo {
        int getPosition();
    }
}

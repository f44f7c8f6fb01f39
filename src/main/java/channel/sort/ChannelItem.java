/*
 * Wraps one parsed channel as a draggable, enabled row of the sort dialog's list. Binding looks
 * the channel id up as a station, loads that station's logo into the holder's ImageView with low
 * priority, resource disk caching and center crop, and sets the title. Unbinding clears the
 * pending image load. Items compare equal by their channel and hash by its id. The nested holder
 * finds its views in the item_dialog_channel layout and enables the drag handle only when the
 * adapter allows handle dragging.
 */
package channel.sort;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.feed2.ChannelListParser;

import app.util.AppHelpers;

import app.image2.ImageRequestBuilder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.einzelcode.woofmoo.R;

import eu.davidea.viewholders.FlexibleViewHolder;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

import signature.ObjectKey;

import androidx.core.view.ViewCompat;

public final class ChannelItem extends AbstractFlexibleItem {
    public final ChannelListParser.Channel channel;

    public ChannelItem(ChannelListParser.Channel channel) {
        this.channel = channel;
        // Marking the row draggable is what lets the dialog's long-press and handle dragging move
        // it.
        this.mDraggable = true;
        this.mEnabled = true;
    }

    @Override
    public boolean equals(Object o) {
        // The same instance is equal; otherwise the other object must be of exactly this class, so
        // a subclass instance is never equal, and then the two channels decide.
        if (this != o) {
            if (o != null) {
                Class<?> cls = getClass();
                if (cls == o.getClass()) {
                    return channel.equals(((ChannelItem) o).channel);
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing by channelId stays consistent with equals only while equal channels always carry
        // the same id.
        return channel.channelId;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter itemAdapter) {
        // The adapter is cast, so this item can only be shown by a ChannelAdapter; any other
        // adapter throws ClassCastException here.
        return new ChannelViewHolder(view, (ChannelAdapter) itemAdapter);
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter itemAdapter, RecyclerView.ViewHolder viewHolder, int position) {
        ChannelViewHolder holder = (ChannelViewHolder) viewHolder;

        Context context = holder.getContentView().getContext();
        // The image request manager is fetched only while the hosting activity is alive; for a
        // destroyed one the clear is skipped.
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(holder.logo);
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter itemAdapter, RecyclerView.ViewHolder viewHolder, int position, List list) {
        ChannelViewHolder holder = (ChannelViewHolder) viewHolder;

        Context context = holder.getContentView().getContext();
        // The logo lookup goes from id to station to logo URI; a null at either step leads to the
        // else branch.
        Object builder = ChannelListParser.Station.fromId(channel.channelId);
        if (builder != null) {
            builder = ((ChannelListParser.Station) builder).getLogoUri();
        }

        if(builder != null) {
            ImageRequestBuilder imageRequestBuilder = AppHelpers.applyModelToRequest(AppHelpers.getGlideRequestManager(context).asDrawable(), builder)
                    .applyTransformation(DiskCacheStrategy.RESOURCE)
                    .applyRequestOptions(Priority.LOW)
                    .useCache()
                    .centerCrop();

            // When a last-modified signature is available it is added to the request, so the
            // cached logo is keyed to it; otherwise the request runs without one.
            ObjectKey signature = AppHelpers.getLastModifiedSignature(context, builder);
            ImageRequestBuilder builder2 = imageRequestBuilder;
            if(signature != null) {
                builder2 = imageRequestBuilder.applyDecodeOptions(signature);
            }

            builder2.into(holder.logo);
        } else {
            // Clearing the drawable stops a recycled holder from still showing the logo of the row
            // it held before.
            holder.logo.setImageDrawable(null);
        }

        holder.title.setText(channel.title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_dialog_channel;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        // Returning false means the adapter issues no change notification for this item when it is
        // matched against an equal one during a data-set update.
        return false;
    }

    public static final class ChannelViewHolder extends FlexibleViewHolder {
        public final ImageView logo;
        public final TextView title;
        public final ImageButton dragHandle;

        public ChannelViewHolder(View view, ChannelAdapter channelAdapter) {
            super(view, channelAdapter, false);
            // requireViewById throws if an id is absent, so the layout must contain logo, title
            // and drag_handle.
            this.logo = (ImageView) ViewCompat.requireViewById(view, R.id.logo);
            this.title = (TextView) ViewCompat.requireViewById(view, R.id.title);
            ImageButton imageButton = (ImageButton) ViewCompat.requireViewById(view, R.id.drag_handle);
            dragHandle = imageButton;
            // The handle's visibility and touch listener are decided once here, so changing handle
            // dragging later does not update holders already created.
            boolean bool = channelAdapter.isHandleDragEnabled();
            imageButton.setVisibility(!bool ? View.GONE : View.VISIBLE);
            if (bool) {
                // The holder itself receives the handle's touches, and that touch handling is what
                // starts a drag from the handle.
                imageButton.setOnTouchListener(this);
            }
        }
    }
}

/*
 * Applies a finished oEmbed lookup to the carousel item view it was started for, with the target
 * view carried as the result's tag. Cancelled results and results whose view is off screen are
 * dropped. Otherwise the result's fields are merged over the view's current item, and the view is
 * rebound.
 */
package app.carousel;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.einzelcode.woofmoo.R;

import app.carousel.CarouselAdapter.CarouselItem;
import app.carousel.CarouselAdapter.EmbedEvent;
import app.carousel.CarouselAdapter.OembedFetchTask.OembedResult;

public final class CarouselMessageHandler implements Handler.Callback {
    public final CarouselAdapter adapter;

    public CarouselMessageHandler(final CarouselAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        // Only messages of the first event kind are handled here.
        if (EmbedEvent.values()[msg.what].ordinal() != 0) { return false; }
        final OembedResult result = (OembedResult) msg.obj;
        if (result == null || (result.cancellationSignal != null &&
                result.cancellationSignal.isCanceled())) { return true; }
        final View view = (View) result.tag;
        // Results for views no longer attached or parented are consumed by returning true, and
        // nothing is changed.
        if (!view.isAttachedToWindow() || view.getParent() == null) { return true; }
        final CarouselItem item = (CarouselItem) view.getTag(R.id.tag_item_carousel);
        // A non-null field in the result wins, and any other field keeps the item's old value; a
        // result carrying only a title keeps the old link and image.
        final CarouselItem copy = new CarouselItem(
                result.link != null ? result.link : item.link,
                result.title != null ? result.title : item.title,
                result.thumbnail != null ? result.thumbnail : item.imageUri, null);
        // The lookup depends on CarouselItem equality. If the item has left the list, only the
        // view is rebound.
        final int pos = adapter.items.indexOf(item);
        if (pos != -1) { adapter.items.set(pos, copy); }
        adapter.bindItem(view, copy);
        return true;
    }
}

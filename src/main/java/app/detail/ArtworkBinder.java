package app.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.palette.graphics.Target;
import app.image2.ImageRequestBuilder;
import app.nowplaying.info.SegmentLastfmFragment;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.einzelcode.woofmoo.R;

import java.util.Collection;

import okhttp3.HttpUrl;

import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import app.image2.ImageRequestManager;
import com.bumptech.glide.Glide;

/**
 * Base item that binds text rows and artwork into detail views.
 */
public abstract class ArtworkBinder extends AbstractFlexibleItem {

    public static final Target[] DEFAULT_TRANSFORMS = { Target.VIBRANT };

    public CancellationSignal cancelSignal = new CancellationSignal();

    public ArtworkBinder() {
    }

    /**
     * Updates the view to display the image at the specified Uri.
     * @param view The view destined to contain the artwork
     * @param artworkUrl The URL for an optional image to bind
     * @param reuseCachedEntry {@code true} if any existing drawable should be retained as a place holder
     * @return The image request builder chain
     */
    public ImageRequestBuilder<Drawable>
    loadArtwork(final ImageView view, final HttpUrl artworkUrl, final boolean reuseCachedEntry) {
        // A null URL passes a null Uri to the request.
        Uri uri = artworkUrl == null ? null : Uri.parse(artworkUrl.toString());
        final Context context = view.getContext();
        final ImageRequestBuilder<Drawable> builder;
        final ImageRequestBuilder<Drawable> b = ((ImageRequestManager) Glide.with(context))
                .loadUri(uri).useDefaults()
                .error(R.drawable.ic_ext_mdi_image_frame_filled_square_24dp)
                .applyTransformation(DiskCacheStrategy.AUTOMATIC);
        // Reuse needs a BitmapDrawable holding a bitmap that is not recycled; anything else falls
        // back to the plain request.
        if (reuseCachedEntry) {
            final Drawable drawable = view.getDrawable();
            final Bitmap bitmap =
                drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            if (bitmap == null || bitmap.isRecycled())
                builder = b;
            else {
                Bitmap.Config config = bitmap.getConfig();
                // getConfig can return null, and copy needs a config, so ARGB_8888 is used then.
                if (config == null) config = Bitmap.Config.ARGB_8888;
                // Use a copy of the current bitmap as the placeholder
                final Bitmap copy = bitmap.copy(config, false);
                // copy returns null on failure; the request then goes ahead without the copied
                // placeholder.
                builder = copy == null ?
                        b : b.placeholder(new BitmapDrawable(context.getResources(), copy));
            }
        }
        else {
            builder = b;
        }
        return builder;
    }

    /**
     * Binds a titled text row, hiding the container when the text is empty.
     * @param container The layout housing the text elements
     * @param titleRes The string resource for the optional title, or 0 for none
     * @param text The content describing the item attribute
     */
    public void bindTitle(final ViewGroup container,
                          final int titleRes,
                          final CharSequence text) {
        // A resource id of 0 means the row has no title.
        bindText(container, titleRes==0?null:container.getContext().getText(titleRes), text);
    }

    public void bindList(final ViewGroup container,
                         final int titleRes,
                         final Collection<String> items) {
        // An empty list hides the container and sets no chips; a null list throws.
        final boolean empty = items.isEmpty();
        container.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty)
            SegmentLastfmFragment.setChips(container, titleRes,
                    Stream.of(items)
                            .select(CharSequence.class).collect(Collectors.toSet()));
    }

    /**
     * Binds a text row, hiding the container when the text is empty.
     * @param container The layout housing the text elements
     * @param title The optional title of the field
     * @param text The content of the field
     */
    public void bindText(final ViewGroup container,
                         final CharSequence title,
                         final CharSequence text) {
        // Null or empty text hides the container and leaves its row untouched.
        final boolean empty = TextUtils.isEmpty(text);
        container.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty)
            SegmentLastfmFragment.setTextRow(container, title, text, true);

    }
}

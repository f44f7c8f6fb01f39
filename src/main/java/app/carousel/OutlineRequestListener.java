/*
 * Glide request listener that sets the outline provider of the loaded ImageView. It uses the view
 * bounds when the loaded model is the same Uri object this listener was given, an oval outline for
 * any other model, and no outline when loading fails. Both callbacks return false, so Glide still
 * hands the resource or the error to the target.
 */
package app.carousel;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewOutlineProvider;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.DataSource;

import app.util2.ViewUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Sets the outline of the target view: the view bounds for the given uri,
 * a custom outline for other models and none when loading fails.
 */
public class OutlineRequestListener implements RequestListener {

    public final Uri uri;

    public OutlineRequestListener(LiveSegmentFragment fragment, Uri uri)
    {
        this.uri = uri;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource)
    {
        Drawable drawable = (Drawable) resource;

        ViewOutlineProvider outlineProvider = null;
        // This compares references, not values, so a different Uri object with the same value
        // still gets the oval outline.
        if (model != uri) {
            outlineProvider = new ViewUtils.OvalOutlineProvider();
        }
        else {
            outlineProvider = ViewOutlineProvider.BOUNDS;
        }
        ((ImageViewTarget) target).getView().setOutlineProvider(outlineProvider);

        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource)
    {
        ((ImageViewTarget) target).getView().setOutlineProvider(null);

        return false;
    }
}

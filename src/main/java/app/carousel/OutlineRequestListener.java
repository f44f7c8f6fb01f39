package app.carousel;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewOutlineProvider;

import com.bumptech.glide.load.engine.GlideException;

import e2.a;

import app.util2.ViewUtils;

/**
 * Sets the outline of the target view: the view bounds for the given uri,
 * a custom outline for other models and none when loading fails.
 */
public class OutlineRequestListener implements x2.f_2 {

    public final Uri uri;

    public OutlineRequestListener(LiveSegmentFragment fragment, Uri uri)
    {
        this.uri = uri;
    }

    @Override
    public boolean b(Object resource, Object model, y2.i_2 target, a dataSource, boolean isFirstResource)
    {
        Drawable drawable = (Drawable) resource;

        ViewOutlineProvider outlineProvider = null;
        // This is a reference comparison. Only the very Uri instance given to the constructor gets
        // the bounds outline; an equal but separate Uri gets the oval one.
        if (model != uri) {
            outlineProvider = new ViewUtils.OvalOutlineProvider();
        }
        else {
            outlineProvider = ViewOutlineProvider.BOUNDS;
        }
        ((y2.f_2) target).b.setOutlineProvider(outlineProvider);

        return false;
    }

    /**
     * A failed load clears any outline left by an earlier load. Both callbacks return false and do
     * not consume the event.
     */
    @Override
    public boolean j(GlideException e, Object model, y2.i_2 target, boolean isFirstResource)
    {
        ((y2.f_2) target).b.setOutlineProvider(null);

        return false;
    }
}

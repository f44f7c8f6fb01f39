/*
 * Pushes a visibility state onto a pager adapter and handles two adapter classes with the same
 * simple name. The one in app.dialog2 gets setUserVisible(), and the one in this package has its
 * fields set directly.
 */
package app.carousel;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import com.annimon.stream.function.Consumer;

public final class VisibilityConsumer implements Consumer {

    public final boolean visible;

    public VisibilityConsumer(boolean visible_)
    {
        visible = visible_;
    }

    @Override
    public final void accept(Object adapter)
    {
        boolean visible = this.visible;
        PagerAdapter client = (PagerAdapter) adapter;
        if (client instanceof app.dialog2.CarouselAdapter) {
            app.dialog2.CarouselAdapter clientPager = (app.dialog2.CarouselAdapter) client;
            {
                clientPager.setUserVisible(visible);
            }
        }
        else if (client instanceof CarouselAdapter) {
            // For this package's CarouselAdapter, hintLocked is set together with the visibility,
            // and the animation is updated only when a current view exists.
            CarouselAdapter clientSetter = (CarouselAdapter) client;
            {
                clientSetter.itemsVisible = visible;
                clientSetter.hintLocked = true;

                View newView = clientSetter.currentView;
                if (newView != null) {
                    clientSetter.setAnimating(newView, visible);
                }
            }
        }
        else {
            // Any other adapter type, null included, ends here.
            throw new IllegalArgumentException();
        }
    }
}

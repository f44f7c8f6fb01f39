/*
 * A list row showing a randomly colored card over a background image loaded from
 * ArchiveEpisodeLoader.ARCHIVE_URI. The item's identity is its accent color: pickRandomColor
 * changes it, and a later bind that carries Payload.CHANGE, with a card color different from the
 * accent, plays a flip-and-recolor animation instead of loading the image again. The view holder
 * wraps the background ImageView in a Glide target that dims each loaded drawable, and
 * unbindViewHolder clears that target's request.
 */
package app.archive;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import app.util.AppHelpers;
import app.feed2.ArchiveEpisodeLoader;
import app.util2.ColorUtils;
import app.util2.Interpolators;
import app.util2.LayerTypeAnimatorListener;
import app.image2.ImageRequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

 public final
class ArchiveLuckyEpisodeItem extends AbstractFlexibleItem {

    /**
     * Set by pickRandomColor and the only value compared in equals.
     */
    @ColorInt public
    int accentColor;

    public ArchiveLuckyEpisodeItem() {
        pickRandomColor();
    }

    @Override
    public
    boolean shouldNotifyChange( IFlexible item) {
        return false; 
    }

    @Override
    public
    boolean equals( Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveLuckyEpisodeItem that = (ArchiveLuckyEpisodeItem) o;
        return accentColor == that.accentColor;
    }

    @LayoutRes
    @Override
    public
    int getLayoutRes() {
        return R.layout.item_lucky_episode;
    }

    @Override
    public
    RecyclerView.ViewHolder createViewHolder( View itemView,  FlexibleAdapter adapter) {
        LuckyEpisodeViewHolder vh = new LuckyEpisodeViewHolder(itemView, adapter);
        vh.cardView.setLongClickable(true);
        return vh;
    }

    @Override
    public
    void unbindViewHolder( FlexibleAdapter adapter,  final RecyclerView.ViewHolder holder, int position) {
        final LuckyEpisodeViewHolder vh = (LuckyEpisodeViewHolder) holder;
        final Context context = vh.getContentView().getContext();
        // The clear is skipped when the hosting activity is destroyed, so no request manager is
        // obtained for it.
        if (!AppHelpers.isActivityDestroyed(context)) {
             AppHelpers.getGlideRequestManager(context).clear(vh.backgroundTarget);
        }
    }

    @Override
    public
    void bindViewHolder( FlexibleAdapter adapter,  final RecyclerView.ViewHolder holder, int position,  List payloads) {
        final LuckyEpisodeViewHolder vh = (LuckyEpisodeViewHolder) holder;
        final Context context = vh.getContentView().getContext();

        // Stays 0 and unused unless the bind carries Payload.CHANGE; then it holds the card's
        // current color, and only a color differing from accentColor starts the animation.
        @ColorInt int oldColor = 0;
        boolean doTransition = false;
        if (payloads != null && payloads.contains(Payload.CHANGE)) {
            oldColor = vh.cardView.getCardBackgroundColor().getDefaultColor();
            if (oldColor != accentColor) {
                doTransition = true;
            }
        }

        if (doTransition) {
            final @ColorInt int startColor = oldColor;

            final AnimatorSet animatorSet = new AnimatorSet();
            // Set on the AnimatorSet, the interpolator applies to all four child animators.
            animatorSet.setInterpolator(Interpolators.ANTICIPATE_OVERSHOOT);

             Resources res = context.getResources();
            // Durations stack: the card's color change and flip take duration1, the title ends
            // after duration2 = duration1 + medium, and the clover after duration3 = duration2 +
            // long, so with all started together the three finish one after another.
            long duration1 = res.getInteger(R.integer.lucky_episode_item_animation_duration);
            long duration2 = duration1 + res.getInteger(android.R.integer.config_mediumAnimTime);
            long duration3 = duration2 + res.getInteger(android.R.integer.config_longAnimTime);

             ObjectAnimator colorAnimator = ObjectAnimator.ofArgb(vh.cardView, "cardBackgroundColor",
                    startColor, accentColor).setDuration(duration1);

             ObjectAnimator cardAnimator = ObjectAnimator.ofFloat(vh.cardView, "rotationX", 0,
                    360).setDuration(duration1);
             LayerTypeAnimatorListener layerListener = new LayerTypeAnimatorListener();

             // The clover turns 540 degrees, one and a half turns, while the card and title each
             // turn a full 360.
             ObjectAnimator cloverAnimator = ObjectAnimator.ofFloat(vh.cloverView, "rotationX", 0,
                    540).setDuration(duration3);
            // One listener instance is attached to both the clover and the title animators.
            cloverAnimator.addListener(layerListener);
             ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(vh.titleView, "rotationX", 0,
                    360).setDuration(duration2);
            titleAnimator.addListener(layerListener);


            animatorSet.playTogether(colorAnimator, cardAnimator, cloverAnimator, titleAnimator);

            animatorSet.start();
        } else {
            // Without an animation the color is applied at once and the background image is
            // requested; the animated path leaves the current image in place.
            vh.cardView.setCardBackgroundColor(accentColor);

            ((ImageRequestBuilder) AppHelpers.getGlideRequestManager(context)
                    .loadUri(ArchiveEpisodeLoader.ARCHIVE_URI)
                    .priority(Priority.LOW)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontAnimate()
                    .transform(
                            new CenterCrop()))
                    .into(vh.backgroundTarget);
        }
    }

    /**
     * Draws up to 11 random keys (i from 0 through 10) and keeps the first palette color that
     * differs from the current accent; if every draw matches it, accentColor is left unchanged.
     */
    public
    void pickRandomColor() {
        final Random random = new Random();

        int newColor, i = 0;
        do {
            newColor = ColorUtils.colorForKey(random.nextInt(), ColorUtils.Palette.PRIMARY);
            // Objects.equals boxes both ints, so this is a plain value comparison.
            if (!Objects.equals(newColor, accentColor)) {
                accentColor = newColor;
                break;
            }
        } while (i++ < 10);
    }


    public static final
    class LuckyEpisodeViewHolder extends FlexibleViewHolder {

        public final ImageView cloverView;
        public final MaterialCardView cardView;
        public final TextView titleView;
        public final DrawableImageViewTarget backgroundTarget;

        public LuckyEpisodeViewHolder( View itemView,  FlexibleAdapter adapter) {
            super(itemView, adapter, false);
            cardView = ViewCompat.requireViewById(itemView, R.id.root_lucky_episode);
            titleView = ViewCompat.requireViewById(itemView, R.id.title);
            cloverView = ViewCompat.requireViewById(itemView, R.id.clover);
            // A larger camera distance flattens the perspective of the rotationX flips. The
            // clover's value is based on the card's distance after it was already multiplied by 5,
            // giving 30 times the card's original distance.
            cardView.setCameraDistance(cardView.getCameraDistance() * 5);
            cloverView.setCameraDistance(cardView.getCameraDistance() * 6);

            final ImageView background = ViewCompat.requireViewById(itemView, android.R.id.background);
            backgroundTarget = new DrawableImageViewTarget(background) {
                @Override
                public
                void onResourceReady( Drawable resource,  Transition transition) {
                    Drawable d = (Drawable) resource;
                    final float opacity =
                            ResourcesCompat.getFloat(LuckyEpisodeViewHolder.this.getContentView().getResources(), R.dimen.opacity_lucky_episode_background);
                    // mutate() gives this drawable its own state, so changing its alpha does not
                    // alter other drawables from the same resource. Example: an opacity of 0.3
                    // gives 255 × 0.3 = 76.5, truncated to 76.
                    d.mutate().setAlpha((int) (255f * opacity));
                    super.onResourceReady(d, transition);
                }
            };
        }
    }
}

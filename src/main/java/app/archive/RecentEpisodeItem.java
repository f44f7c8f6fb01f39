/*
 * One card in the recent-episodes list, wrapping a single archive episode. bindViewHolder takes
 * every display decision from the owning RecentEpisodeAdapter: the description lookup, the
 * favorite, completed and new flags, the clock for age, and the background image URI. It parses
 * the HTML description only once per item and keeps the result in cachedDescription. matchesQuery
 * gives case-insensitive search over program title and DJ name, and findDescription supplies the
 * description key that the other helpers use. RecentEpisodeHolder caches the card's views, fades
 * loaded background images, and builds the flip-in scroll animators.
 */
package app.archive;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.card.MaterialCardView;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.util.AppHelpers;
import app.feed2.ArchiveEpisodeLoader;
import app.util2.ColorUtils;
import app.util2.DurationFormat;
import app.util2.Interpolators;
import app.util2.LayerTypeAnimatorListener;
import app.util2.ViewUtils2;
import ui.statustoken.StatusToken;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import app.image2.ImageRequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class RecentEpisodeItem extends AbstractFlexibleItem implements IFilterable {
  public final ArchiveEpisodeLoader.Episode episode;
  /**
   * Null until the first bind, then Optional.empty() for an episode without a description, so the
   * HTML is parsed at most once per item.
   */
  public Optional<CharSequence> cachedDescription;

  public RecentEpisodeItem(ArchiveEpisodeLoader.Episode episode) {
    super();

    this.episode = episode;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.item_recent_episode;
  }

  @Override
  public int hashCode() {
    // Items that share an episodeId but come from different archives land in the same hash bucket
    // and are then told apart by equals.
    return (episode.episodeId);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if (object == null || getClass() != object.getClass()) {
      return false;
    }

    final RecentEpisodeItem other = (RecentEpisodeItem) object;

    // Equality delegates to the wrapped episode, so a freshly built item for the same episode
    // matches the old one when the data set is updated.
    return episode.equals(other.episode);
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
    assert adapter instanceof RecentEpisodeAdapter;

    RecentEpisodeHolder holder = new RecentEpisodeHolder(itemView, adapter);
    // Long clicks are enabled on the card view rather than on the whole item view.
    holder.card.setLongClickable(true);

    return holder;
  }

  @Override
  public boolean shouldNotifyChange(IFlexible candidate) {
    // No change notification is issued for an equal item during an update; state changes arrive
    // through the adapter's targeted notifyRangesChanged calls instead.
    return false;
  }

  @Override
  public boolean filter(Serializable query) {
    return matchesQuery(episode, (String) query);
  }

  public static boolean matchesQuery(ArchiveEpisodeLoader.Episode episode, String query) {
    if (query == null) {
      return false;
    }

    // Lower-cases the query with the default locale, the same as the names below, so a query such
    // as "jazz" matches a title "Late Night Jazz".
    query = query.toLowerCase();

    // Match against the program title and, if present, the DJ name
    Stream names = Stream.concat(Stream.of(new String[] {episode.programTitle}), Stream.ofNullable(episode.djName));
    Iterator lowerNames = new ObjMap<>(names.iterator(), (Function<String, String>) String::toLowerCase);
    while (lowerNames.hasNext()) {
      if (((String) lowerNames.next()).contains(query)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void unbindViewHolder(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int position
  ) {
    Context context = ((RecentEpisodeHolder) holder).getContentView().getContext();
    if (!AppHelpers.isActivityDestroyed(context)) {
      // Clears this holder's Glide target, so a recycled view does not later receive this item's
      // image. The call is skipped when the context's activity is destroyed.
      AppHelpers.getGlideRequestManager(context)
          .clear(((RecentEpisodeHolder) holder).imageTarget);
    }
  }

  @Override
  public void bindViewHolder(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int index,
      List payloads
  ) {
    // These casts hold only for holders built by createViewHolder() and adapters that are RecentEpisodeAdapter.
    RecentEpisodeHolder recentHolder = (RecentEpisodeHolder) holder;
    RecentEpisodeAdapter recentAdapter = (RecentEpisodeAdapter) adapter;
    Context context = recentHolder.getContentView().getContext();

    final String programTitle = episode.programTitle;
    @ColorInt
    int cardColor = ColorUtils.colorForKey(programTitle, ColorUtils.Palette.PRIMARY);
    recentHolder.card.setCardBackgroundColor(cardColor);

    // The description string is both the avatar text and the key into the adapter's cached
    // bookmark rows.
    String description = findDescription(recentAdapter);

    ViewUtils2.setTextOrHide(recentHolder.avatarText, description);
    // Avatar colors are applied only when a description was found and the avatar is shown.
    if (recentHolder.avatarText.getVisibility() == View.VISIBLE) {
      recentHolder.avatarText.setTextColor(cardColor);
      int backgroundColor = ColorUtils.colorForKey(programTitle, ColorUtils.Palette.LIGHT);
      recentHolder.avatarText.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    // Update the display of status tokens
    EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
    if (recentAdapter.isFavorite(episode)) {
      tokens.add(StatusToken.FAVORITE_ACCENT);
    }
    if (recentAdapter.completedKeys.contains(Pair.create(episode.archiveId, episode.episodeId))) {
      tokens.add(StatusToken.COMPLETED);
    }
    // hasNewEpisodes needs the description as its row key, so an episode without a description
    // never gets the new-episode token.
    if (description != null && recentAdapter.hasNewEpisodes(description, episode)) {
      tokens.add(StatusToken.NEW_ICON);
    }
    StatusToken.updateTokens(recentHolder.tokensLayout, tokens);
    // The tokens row collapses when no token applies, which frees its space on the card.
    recentHolder.tokensLayout.setVisibility(!tokens.isEmpty() ? View.VISIBLE : View.GONE);

    recentHolder.titleText.setText(programTitle);

    // Age is measured against the adapter's clock, not the current time. For example, a pubDate
    // two hours before the clock renders as a short two-hour duration.
    Duration duration = Duration.between(episode.pubDate, recentAdapter.clock);
    StringBuilder dateBuilder = new StringBuilder(64);
    DurationFormat.appendDuration(dateBuilder, duration, DurationFormat.DurationStyle.SHORT, context);
    recentHolder.dateText.setText(dateBuilder);
    // Screen readers get the system's relative time span instead of the short duration text.
    recentHolder.dateText.setContentDescription(
        DateUtils.getRelativeTimeSpanString(episode.pubDate.toEpochMilli()));

    ViewUtils2.setTextOrHide(recentHolder.subheadText, episode.djName);

    // The title gets two lines when there is no DJ subhead to fill the second line, and one line
    // otherwise.
    recentHolder.titleText.setMaxLines(recentHolder.subheadText.getVisibility() == View.GONE ? 2 : 1);

    if (cachedDescription == null) {
      // Parse the HTML description once and keep the result
      Optional parsed;
      if (episode.description == null) {
        parsed = Optional.empty();
      } else {
        // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY.
        parsed = Optional.<CharSequence>of(HtmlCompat.fromHtml(episode.description, 0));
      }
      cachedDescription = parsed;
    }
    ViewUtils2.setTextOrHide(recentHolder.descriptionText, cachedDescription.orElse(null));

    // Images load again only on a full bind or a Payload.CHANGE; any other payload refreshes just
    // the text and tokens above.
    if (payloads.isEmpty() || payloads.contains(Payload.CHANGE)) {
      RequestOptions drawableOptions = new RequestOptions()
          .priority(Priority.LOW)
          .dontAnimate()
          .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .centerCrop();
      ImageRequestBuilder<Drawable> thumbnailRequest = AppHelpers.getGlideRequestManager(context)
          .asDrawable();
      // The thumbnail request loads the archive-wide ARCHIVE_URI image, which stands in as a
      // thumbnail until the episode's own image arrives.
      thumbnailRequest.loadUri(ArchiveEpisodeLoader.ARCHIVE_URI);
      ImageRequestBuilder<Drawable> background = thumbnailRequest
          .applyTransformation(DiskCacheStrategy.RESOURCE)
          .applyOptions(drawableOptions);

      RequestBuilder request = AppHelpers.getGlideRequestManager(context)
          .loadUri(recentAdapter.imageUris.get(episode))
          .apply(drawableOptions);
      request.thumbnail(background);
      // Both loads end in the holder's imageTarget, which applies the background opacity before
      // showing the drawable.
      request.into(recentHolder.imageTarget);
    }
  }

  @Nullable
  public String findDescription(RecentEpisodeAdapter recentAdapter) {
    ArchiveEpisodeLoader.Episode episode = this.episode;
    String description = null;
    // Looks up programTitle first, then "<title> with <djName>" if that misses and a DJ name is
    // present. For example, title "Morning Mix" with DJ "Host" tries "Morning Mix" and then
    // "Morning Mix with Host". A null title returns null without any lookup.
    if (episode.programTitle != null) {
      description = recentAdapter.descriptions.getOrDefault(episode.programTitle, null);

      if (description == null && !TextUtils.isEmpty(episode.djName)) {
        String titleWithName = (episode.programTitle + " with " + episode.djName);

        description = recentAdapter.descriptions.getOrDefault(titleWithName, null);
      }
    }
    return description;
  }

  public static final class RecentEpisodeHolder extends FlexibleViewHolder {
    /**
     * Static, so a single listener instance is shared by every flip animator of every holder.
     */
    public static final Animator.AnimatorListener FLIP_LISTENER = new LayerTypeAnimatorListener();

    public final TextView avatarText;
    public final TextView descriptionText;
    public final TextView dateText;
    public final LinearLayout tokensLayout;
    public final TextView titleText;
    public final TextView subheadText;
    public final DrawableImageViewTarget imageTarget;
    public final MaterialCardView card;
    /**
     * Read from the default locale once, when the holder is built; the value decides which way
     * scrollAnimators rotate.
     */
    public final int layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());

    public RecentEpisodeHolder(View view, FlexibleAdapter adapter) {
      super(view, adapter, false);

      this.card = (MaterialCardView) ViewCompat.requireViewById(view, R.id.root_recent_episode);
      this.avatarText = (TextView) ViewCompat.requireViewById(view, R.id.avatar);
      this.dateText = (TextView) ViewCompat.requireViewById(view, R.id.date);
      this.descriptionText = (TextView) ViewCompat.requireViewById(view, R.id.description);
      this.titleText = (TextView) ViewCompat.requireViewById(view, R.id.title);
      this.subheadText = (TextView) ViewCompat.requireViewById(view, R.id.subhead);
      this.tokensLayout = (LinearLayout) ViewCompat.requireViewById(view, R.id.layout_tokens);

      ForegroundImageView background = (ForegroundImageView) ViewCompat.requireViewById(view, android.R.id.background);
      // The target fades every drawable it receives before handing it to the image view.
      this.imageTarget = new DrawableImageViewTarget(background) {
        @Override
        public void onResourceReady(Drawable resource, Transition transition) {
          final Drawable drawable = (Drawable) resource;
          final Resources resources = RecentEpisodeHolder.this.getContentView().getResources();

          // The opacity resource is scaled to the 0–255 alpha range and truncated; for example,
          // 0.3 gives 76.
          int alpha = (int) (ResourcesCompat.getFloat(resources, R.dimen.opacity_recent_episode_background) * 255);
          // #1 Tell the drawable to use a unique mutated state
          // #2 Set the alpha value
          drawable.mutate().setAlpha(alpha);

          super.onResourceReady(drawable, transition);
        }
      };
    }

    @Override
    public void scrollAnimators(List<Animator> list, int viewType, boolean reverse) {
      // Adds flip-in animators that rotate views around the Y axis to 0 degrees: the card from 45,
      // title and subhead from 90, and the description from 45. The text views use an accelerate
      // interpolator.
      final boolean rtl = (layoutDirection == View.LAYOUT_DIRECTION_RTL);
      // Direction is +1 exactly when RTL layout and reverse scrolling disagree. For example,
      // forward scrolling in an LTR layout gives -1, so the card starts at -45 degrees.
      final float direction = ((rtl && !reverse) || (!rtl && reverse)) ? 1F : -1F;

      list.add(ObjectAnimator.ofFloat(card, "rotationY", 45F * direction, 0F));

      Interpolator interpolator = Interpolators.ACCELERATE;
      for (View view : new View[] {
          this.titleText, this.subheadText
      }) {
        Animator animator = ObjectAnimator.ofFloat(view, "rotationY", 90F * direction, 0F);
        animator.setInterpolator(interpolator);
        animator.addListener(FLIP_LISTENER);
        list.add(animator);
      }
      Animator animator = ObjectAnimator.ofFloat(descriptionText, "rotationY", 45F * direction, 0F);
      animator.setInterpolator(interpolator);
      animator.addListener(FLIP_LISTENER);
      list.add(animator);
    }
  }
}

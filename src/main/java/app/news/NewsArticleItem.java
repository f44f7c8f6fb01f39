/*
 * Shows one news feed entry as a FlexibleAdapter row with an image, an HTML-formatted headline
 * and, when expanded, the entry's description rendered in a WebView. createViewHolder builds the
 * holder and a placeholder background that is kept on the adapter for reuse. bindViewHolder either
 * fills the whole row or refreshes only the expand state, depending on payloads, and
 * unbindViewHolder cancels pending work and removes the WebView. The adapter must be an
 * ExpandableItemsFragment, and its expandedId decides whether this row is expanded. The parsed
 * headline is cached in cachedText and shared by binding and filtering.
 */
package app.news;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import eu.davidea.flexibleadapter.Payload;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;

import com.bumptech.glide.Priority;

import com.annimon.stream.Stream;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DecodeFormat;

import app.feed2.NewsFeedLoader;

import app.util2.ColorUtils;
import app.util2.ViewUtils2;

import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;

import androidx.appcompat.content.res.AppCompatResources;

import util.ArrayUtils;

import androidx.core.text.HtmlCompat;

import app.util.AppHelpers;

import eu.davidea.viewholders.FlexibleViewHolder;

import androidx.core.view.ViewCompat;

import com.google.android.exoplayer2.util.Util;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class NewsArticleItem extends AbstractFlexibleItem
    implements IFilterable
{
   /**
    * Feed entry this row shows; equals compares it and its id feeds hashCode and the expanded-row
    * check.
    */
   public final NewsFeedLoader.NewsItem item;
   /**
    * Cancelled and replaced with a fresh signal on every unbind, so each new binding starts with
    * an uncancelled signal.
    */
   public CancellationSignal cancellationSignal;
   /**
    * Headline parsed from HTML, filled lazily by getSpanned and reused afterwards.
    */
   public Spanned cachedText;

   public NewsArticleItem(NewsFeedLoader.NewsItem item)
   {
      this.cancellationSignal = new CancellationSignal();
      this.item = item;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (o == null || getClass() != o.getClass())
      {
         return false;
      }

      NewsArticleItem item1 = (NewsArticleItem) o;
      return Objects.equals(this.item, item1.item);
   }

   @Override
   public int hashCode()
   {
      return this.item.id;
   }

   @Override public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
   {
      // The adapter is cast to ExpandableItemsFragment, so any other adapter type throws
      // ClassCastException here.
      ExpandableItemsFragment params = (ExpandableItemsFragment) adapter;
      ArticleViewHolder holder = new ArticleViewHolder(view, params);

      ImageView imageView = holder.image;
      BitmapDrawable placeholder = params.placeholderDrawable;
      // The placeholder is built only while the adapter has none; if the context is gone or the
      // logo cannot be loaded it stays null and the image gets no background.
      if (placeholder == null)
      {
         Context context = params.contextRef.get();
         Drawable logoDrawable = context == null ? null : AppCompatResources.getDrawable(context, R.drawable.ic_wfmu_tile_dog_cow_woof_moo_200dp);
         if (logoDrawable != null)
         {
            // SRC_OUT keeps the black tint only where the logo is transparent, so the logo shape
            // is cut out of a black fill.
            logoDrawable.setTint(Color.BLACK);
            logoDrawable.setTintMode(PorterDuff.Mode.SRC_OUT);

            placeholder = ViewUtils2.toRepeatingBitmapDrawable(logoDrawable, context.getResources(), DecodeFormat.PREFER_ARGB_8888, 0x92 << 24, null);
         }
      }
      // The result is stored back on the adapter even when null, so a failed build is tried again
      // for the next holder.
      imageView.setBackground(params.placeholderDrawable = placeholder);
      return holder;
   }

   @Override
   public boolean filter(Serializable data)
   {
      // The filter data is cast to String and matched case-insensitively as a substring of the
      // parsed headline text, so "jazz" matches "<b>Free Jazz</b>" because tags are gone after
      // parsing; a null query or null headline rejects the item.
      String query = (String) data;
      if (query != null)
      {
         Spanned headline = getSpanned();
         return headline != null && headline.toString().toLowerCase().contains(query.toLowerCase());
      }
      return false;
   }

   @Override
   public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position)
   {
      ArticleViewHolder vh = (ArticleViewHolder) holder;

      // Cancelling ends any work tied to the old binding, and the new signal is ready for the next
      // bind.
      cancellationSignal.cancel();
      cancellationSignal = new CancellationSignal();
      // Restores the tint captured when the holder was built, undoing any tint from this binding.
      vh.content.setBackgroundTintList(vh.defaultTint);

      final View view = vh.getContentView();
      final Context context = view.getContext();
      // The image request is cleared only while the hosting activity is not destroyed.
      if (!AppHelpers.isActivityDestroyed(context))
         AppHelpers.getGlideRequestManager(context)
            .clear(vh.image);

      // Removes the WebView so a recycled holder always starts collapsed.
      vh.collapseWebView();
   }

   @Override
   public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
   {
      ArticleViewHolder vh = (ArticleViewHolder) holder;
      ExpandableItemsFragment params = (ExpandableItemsFragment) adapter;

      final View view = vh.getContentView();
      final Context context = view.getContext();

      // A full rebind runs when there are no payloads or a CHANGE payload; any other payload
      // refreshes only the expand state below.
      final boolean isComplete = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
      final boolean hasDescription = !TextUtils.isEmpty(item.description);

      if (isComplete)
      {
         Uri imageUrl = item.image;
         ImageRequestManager glide = AppHelpers.getGlideRequestManager(context);
         // With no image the previous load is cleared so a recycled view does not keep another
         // article's picture, and the default tint is restored.
         if (imageUrl == null)
         {
            glide.clear(vh.image);
            vh.content.setBackgroundTintList(vh.defaultTint);
         }
         else
         {
            // The URI is passed through upgradeUriToHttps, then loaded at low priority with a
            // cross-fade, caching the transformed resource on disk.
            imageUrl = ViewUtils2.upgradeUriToHttps(imageUrl);
            ImageRequestBuilder<Drawable> builder = glide
               .loadUri(imageUrl)
               .applyRequestOptions(Priority.LOW);
            builder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
            builder.applyTransformation(DiskCacheStrategy.RESOURCE)
               .useDefaults()
               .into(vh.image);
         }

         vh.headline.setText(getSpanned());
         // Without a description there is nothing to expand, so the arrow is hidden and the image
         // stops reacting to taps.
         vh.expander.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
         vh.image.setClickable(hasDescription);
      }

      // EXPANDED or COLLAPSED payloads refresh only the arrow and the WebView, leaving image and
      // headline untouched.
      if (isComplete || AppHelpers.containsAny(payloads, Payload.EXPANDED, Payload.COLLAPSED))
      {
         // The row counts as expanded only when its id equals the adapter's expandedId.
         boolean isExpanded = Objects.equals(params.expandedId, item.id);
         vh.expander.setImageResource(isExpanded
            ? R.drawable.ic_keyboard_arrow_up_black_24dp
            : R.drawable.ic_keyboard_arrow_down_black_24dp);

         if (isExpanded)
         {
            // The WebView is created on the first expansion and kept by the holder until
            // collapseWebView drops it.
            if (vh.webView == null)
            {
               final Context wvContext = vh.content.getContext();
               try
               {
                  vh.webView = new WebView(wvContext);
               }
               catch (Resources.NotFoundException ex)
               {
                  // If constructing with the view's context throws Resources.NotFoundException,
                  // the application context is used instead.
                  vh.webView = new WebView(wvContext.getApplicationContext());
               }
               vh.webView.setBackgroundColor(Color.TRANSPARENT);
               vh.webView.setId(R.id.web_view);
               // The user agent is built from the app label through ExoPlayer's Util.getUserAgent.
               vh.webView.getSettings().setUserAgentString(Util.getUserAgent(wvContext, AppHelpers.getAppLabel(wvContext).toString()));
               // Width 0 means match constraints: the WebView spans the two guidelines, sits below
               // the headline and is pinned to the parent bottom, id 0 being the parent.
               ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
               lp.startToStart = R.id.guideline_start;
               lp.endToEnd = R.id.guideline_end;
               lp.topToBottom = R.id.headline;
               lp.bottomToBottom = 0;
               vh.content.addView(vh.webView, ConstraintLayout.LayoutParams.MATCH_PARENT, lp);

               // The headline's bottom moves from the parent to the WebView's top; collapseWebView
               // reverses exactly this change.
               lp = (ConstraintLayout.LayoutParams) vh.headline.getLayoutParams();
               lp.bottomToBottom = View.NO_ID;
               lp.bottomToTop = vh.webView.getId();
               vh.headline.setLayoutParams(lp);
            }

            // Update the body HTML
            WebView webView = vh.webView;
            final String description = item.description;
            // An empty description loads a blank page, so no earlier article body stays visible.
            if (TextUtils.isEmpty(description))
            {
               webView.loadUrl("about:blank");
            }
            else
            {
               byte[] buffer;
               int bytes = -1;

               AssetManager am = context.getAssets();
               // The template is read with a single read call into a buffer sized by available();
               // an IOException or zero bytes read leads to a blank page below.
               try (InputStream is = am.open("article.html", AssetManager.ACCESS_BUFFER))
               {
                  buffer = new byte[is.available()];
                  bytes = is.read(buffer);
               }
               catch (IOException ignored)
               {
                  buffer = null;
                  bytes = -1;
               }

               if (bytes <= 0)
               {
                  webView.loadUrl("about:blank");
               }
               else
               {
                  final int accentColor;
                  // Accent colour comes from the theme attribute, falling back to R.color.accent,
                  // and the TypedArray is recycled even if reading throws.
                  TypedArray ta = context.obtainStyledAttributes(new int[]{ R.attr.colorAccent });
                  try
                  {
                     accentColor = ta.getColor(0, ContextCompat.getColor(context, R.color.accent));
                  }
                  finally
                  {
                     ta.recycle();
                  }
                  // The body text uses the headline's default colour so both match.
                  final int textColor = vh.headline.getTextColors().getDefaultColor();

                  Charset charset = Charset.forName("UTF-8");
                  String html = new String(buffer, charset);
                  // Placeholders are wrapped in \Q..\E because braces are regex syntax; the body
                  // goes through replaceFirst with quoteReplacement, so a description such as
                  // "Tickets $5" is inserted literally instead of "$5" being read as a group
                  // reference and throwing.
                  html = html
                     .replaceAll("\\Q{{body_font-family}}\\E", "Lato")
                     .replaceAll("\\Q{{body_color}}\\E", ColorUtils.toRgbaString(textColor))
                     .replaceAll("\\Q{{a_color}}\\E", ColorUtils.toRgbaString(accentColor))
                     .replaceFirst("\\Q{{body}}\\E", Matcher.quoteReplacement(description))
                  ;
                  // Builds "text/html; charset=UTF-8", matching the charset used to decode the
                  // template.
                  String mimeType = ArrayUtils.newStringBuilder("text/html; charset=")
                     .append(charset.name())
                     .toString();
                  webView.loadDataWithBaseURL(null,
                     html,
                     mimeType,
                     null, null);
               }
            }
         }
         else
         {
            // Collapsed rows drop their WebView and restore the headline's constraint to the
            // parent.
            vh.collapseWebView();
         }
      }
   }

   @Override
   public boolean shouldNotifyChange(IFlexible item)
   {
      // Returns false for every item, so FlexibleAdapter sends no change notification for this row
      // during list updates; refreshes come through payloads instead.
      return false;
   }

   @Override
   public int getLayoutRes()
   {
      return R.layout.item_news_article;
   }

   /**
    * Returns null for a null headline without caching; otherwise parses it once with flag 0
    * (legacy mode) and returns the same Spanned on later calls.
    */
   public final Spanned getSpanned()
   {
      final String html = item.headline;
      if (html == null)
         return null;

      if (cachedText == null)
         cachedText = HtmlCompat.fromHtml(html, 0);

      return cachedText;
   }

   /**
    * Finds its views with requireViewById, so a layout missing any id throws at construction; it
    * also records the content's default tint and wires tap handling.
    */
   public static final class ArticleViewHolder extends FlexibleViewHolder
   {
      /**
       * Non-null only while the row is expanded; created in bindViewHolder and cleared in
       * collapseWebView.
       */
      public WebView webView;
      public final ConstraintLayout content;
      public final ImageView image;
      public final TextView headline;
      public final ImageButton expander;
      public final ColorStateList defaultTint;

      public ArticleViewHolder(View itemView, ExpandableItemsFragment adapter)
      {
         super(itemView, adapter, false);

         content = (ConstraintLayout) ViewCompat.requireViewById(itemView, R.id.content);
         image = (ImageView) ViewCompat.requireViewById(itemView, R.id.image);
         headline = (TextView) ViewCompat.requireViewById(itemView, R.id.headline);
         expander = (ImageButton) ViewCompat.requireViewById(itemView, R.id.expander_inline);

         // Captured once so bind and unbind can restore the original tint.
         defaultTint = content.getBackgroundTintList();

         // Image, headline and arrow each get an ExpandToggleClickListener bound to this holder.
         Stream stream = Stream.of(new View[]{ image, headline, expander });
         while (stream.iterator().hasNext())
         {
            ((View) stream.iterator().next()).setOnClickListener(new ExpandToggleClickListener(this));
         }
      }

      public void collapseWebView()
      {
         // Does nothing when no WebView is attached, so it can run on every unbind and collapse.
         if (webView == null)
            return;

         content.removeView(webView);
         ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) headline.getLayoutParams();
         lp.bottomToTop = View.NO_ID;
         lp.bottomToBottom = 0;
         headline.setLayoutParams(lp);
         // Clearing the field makes the next expansion build and attach a new WebView.
         webView = null;
      }
   }
}

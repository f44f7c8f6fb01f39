/*
 * Builds the ViewPager pages for a list of carousel items: each page is inflated from
 * item_carousel, bound by bindItem, and gets its image through Glide into an ImageLoadTarget. An
 * item with an embed URI but no image first starts an OembedFetchTask on the thread pool, with the
 * page view as its container and the handler as its callback. setItems filters and swaps the list,
 * cancels fetches of the old list through the shared cancellationSignal, and notifies the pager.
 * Animated drawables run only on the primary page while itemsVisible is set, and that flag
 * survives saveState/restoreState unless hintLocked is set.
 */
package app.carousel;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.iterator.LazyIterator;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.einzelcode.woofmoo.R;

import app.feed.OEmbedLoader;
import app.image.target.DrawableTarget;
import task.ContextTask;
import app.util.AppHelpers;
import app.util2.MediaTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.operator.ObjFilter;

public final class CarouselAdapter extends PagerAdapter {
    public enum EmbedEvent {
        ON_EMBED_FRAME_PARSED
    }

    public interface ItemClickListener {
    }

    public static final Set<String> ALLOWED_HOSTS =
            Collections.unmodifiableSet(
                    Stream.of("youtube.com", "vimeo.com").collect(Collectors.toSet()));
    public final Fragment fragment;
    @NonNull
    public final Handler handler = new Handler(new CarouselMessageHandler(this));
    @Nullable
    public ItemClickListener listener;
    /**
     * Decides whether the primary page's Animatable drawables run; it is the only value saveState
     * persists.
     */
    public boolean itemsVisible = true;
    /**
     * While true, restoreState leaves itemsVisible as it is instead of taking the saved value.
     */
    public boolean hintLocked = false;
    @NonNull
    public List<CarouselItem> items;
    /**
     * The page last made primary; setPrimaryItem stops its animation when another page takes over,
     * and ImageLoadTarget animates a newly loaded image only when its page equals this view.
     */
    @Nullable
    public View currentView;
    /**
     * Replaced on every setItems call that changes the list and handed to each fetch task started
     * afterwards, so cancelling it aborts the tasks of the previous list; null until the first
     * such call.
     */
    @Nullable
    public CancellationSignal cancellationSignal;

    public CarouselAdapter(@NonNull final Fragment fragment, List<CarouselItem> items) {
        super();
        this.fragment = fragment;
        this.items = Collections.emptyList();
    }

    /**
     * Background task that turns one embed URL into an OembedResult; container is the page view
     * and travels into the result as its tag.
     */
    public static final class OembedFetchTask extends ContextTask {
        @NonNull
        public final Object container;

        public OembedFetchTask(Context context, CancellationSignal cancellationSignal,
                               @NonNull Object container) {
            super(context, cancellationSignal);
            this.container = container;
        }

        @Override
        public Object doInBackground(Object[] args) {
            // Exactly one HttpUrl is expected; the assert is only checked when assertions are
            // enabled.
            final HttpUrl[] urls = (HttpUrl[]) args;
            assert urls.length == 1;
            final HttpUrl url = urls[0];
            HttpUrl oembedUrl = null;

            // Resolve the oEmbed endpoint of the embedded video's provider
            if ("youtube.com".equalsIgnoreCase(url.topPrivateDomain())) {
                // The system property woofmoo.youtube.url points the look-up at another server.
                final String youtubeUrl = System.getProperty("woofmoo.youtube.url");
                HttpUrl.Builder builder = (youtubeUrl != null ? HttpUrl.get(youtubeUrl).newBuilder() : new HttpUrl.Builder()
                        .scheme("https")
                        .host("youtube.com"))
                        .addPathSegment("oembed");
                HttpUrl.Builder mobileBuilder = new HttpUrl.Builder()
                        .scheme("https")
                        .host("www.youtube.com");
                HttpUrl mobileUrl = buildWatchUrl(mobileBuilder.build(), url);
                if (mobileUrl != null) {
                    builder.addQueryParameter("format", "json");
                    builder.addQueryParameter("url", mobileUrl.toString());
                    oembedUrl = builder.build();
                }
            } else if ("vimeo.com".equalsIgnoreCase(url.topPrivateDomain())) {
                // Vimeo's endpoint accepts the embed URL unchanged. The system property
                // woofmoo.vimeo.url points the look-up at another server.
                final String vimeoUrl = System.getProperty("woofmoo.vimeo.url");
                HttpUrl.Builder builder = (vimeoUrl != null ? HttpUrl.get(vimeoUrl).newBuilder() : new HttpUrl.Builder()
                        .scheme("https")
                        .host("vimeo.com"))
                        .addPathSegment("api")
                        .addPathSegment("oembed.json");
                builder.addQueryParameter("format", "json");
                builder.addQueryParameter("url", url.toString());
                oembedUrl = builder.build();
            }

            // Hosts other than these two, or a YouTube URL without an embed/<id> tail, end the
            // task without delivering a result.
            if (oembedUrl == null) return null;

            final Context context = getContext();
            final OEmbedLoader oembedLoader = new OEmbedLoader(context, true);
            synchronized (oembedLoader) {
                synchronized (oembedLoader) {
                    oembedLoader.request = oembedUrl;
                }
            }

            // Cancellation is checked on both sides of the blocking load, so a replaced list
            // neither starts the request nor delivers a stale result.
            if (isCanceled()) return null;
            final OEmbedLoader.OEmbedInfo oembedInfo = oembedLoader.loadInBackground();
            if (isCanceled()) return null;

            // A null oembedInfo gives a null type, so neither branch runs and a result with null
            // link, title and thumbnail is still delivered.
            final String type = oembedInfo == null ? null : oembedInfo.type;

            String description = null;
            HttpUrl playUrl = null;
            HttpUrl thumbnailUrl = null;
            // A photo response only supplies the image; no play link is built.
            if ("photo".equalsIgnoreCase(type)) {
                thumbnailUrl = oembedInfo.url;
            } else if ("video".equalsIgnoreCase(type)) {
                final JSONObject json = oembedInfo.raw;
                final HttpUrl providerUrl = MediaTypes.parseMediaType(AppHelpers.emptyToNull(json.optString("provider_url")));
                // When no provider URL comes back, providerHost is null and no playUrl is built.
                final String providerHost = providerUrl == null ? null : providerUrl.topPrivateDomain();

                if ("vimeo.com".equalsIgnoreCase(providerHost)) {
                    try {
                        final HttpUrl.Builder builder = providerUrl.newBuilder()
                                .addPathSegment(Integer.toString(json.getInt("video_id")));
                        playUrl = builder.build();
                    } catch (JSONException ignored) {
                    }
                } else if ("youtube.com".equalsIgnoreCase(providerHost)) {
                    playUrl = buildWatchUrl(providerUrl, url);
                }
                // playThumbnailUrl wins over thumbnailUrl; null when both are null.
                thumbnailUrl = Stream.<HttpUrl>of(oembedInfo.playThumbnailUrl, oembedInfo.thumbnailUrl)
                        .withoutNulls().findFirst().orElse(null);
                description = oembedInfo.description;
            }

            // The oEmbed description goes into the result's title slot; HttpUrl values are
            // converted to android Uri through their string form.
            Object result = new OembedResult(container, cancellationSignal,
                    playUrl == null ? null : Uri.parse(playUrl.toString()), description,
                    thumbnailUrl == null ? null : Uri.parse(thumbnailUrl.toString()));
            deliverResult(result, 0, 0);
            return result;
        }

        @Nullable
        public static HttpUrl buildWatchUrl(@NonNull HttpUrl baseUrl, @NonNull HttpUrl embedUrl) {
            final int embedSegmentCount = embedUrl.pathSegments().size();
            if (embedSegmentCount < 2) return null;
            if (!"embed".equalsIgnoreCase(
                    embedUrl.pathSegments().get(embedSegmentCount - 2))) {
                return null;
            }
            final String videoId =
                    embedUrl.pathSegments().get(embedSegmentCount - 1);
            if (TextUtils.isEmpty(videoId)) return null;
            final HttpUrl.Builder builder = baseUrl.newBuilder()
                    .addPathSegment("watch");
            builder.addQueryParameter("v", videoId);
            return builder.build();
        }

        /**
         * Carries the fetched data back to the handler; tag is the page view and
         * cancellationSignal is the signal the task ran under.
         */
        public static final class OembedResult {
            public final CancellationSignal cancellationSignal;
            @Nullable
            public final Uri thumbnail;
            @Nullable
            public final Uri link;
            @NonNull
            public final Object tag;
            @Nullable
            public final String title;

            public OembedResult(@NonNull Object tag, CancellationSignal cancellationSignal,
                                @Nullable Uri link, @Nullable String title, @Nullable Uri thumbnail) {
                this.tag = tag;
                this.cancellationSignal = cancellationSignal;
                this.link = link;
                this.title = title;
                this.thumbnail = thumbnail;
            }
        }
    }

    /**
     * Immutable page data; equals and hashCode compare all four fields, which lets setItems detect
     * an unchanged list by value. getItemPosition compares by identity, so an equal but new item
     * object still counts as a different item.
     */
    public static final class CarouselItem {
        @Nullable
        public final Uri link;
        @Nullable
        public final String title;
        @Nullable
        public final Uri imageUri;
        @Nullable
        public final Uri embedUri;

        public CarouselItem(@Nullable Uri link, @Nullable String title, @Nullable Uri imageUri,
                            @Nullable Uri embedUri) {
            this.link = link;
            this.title = title;
            this.imageUri = imageUri;
            this.embedUri = embedUri;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            CarouselItem item = (CarouselItem) obj;
            return Objects.equals(link, item.link)
                    && Objects.equals(title, item.title)
                    && Objects.equals(imageUri, item.imageUri)
                    && Objects.equals(embedUri, item.embedUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(link, title, imageUri, embedUri);
        }
    }

    /**
     * object must be a page view. Collects the image view's background, or each layer of it when
     * it is a LayerDrawable, and starts or stops those that are Animatable; select drops
     * non-Animatable entries and a null background. Layers are not searched recursively.
     */
    public final void setAnimating(final Object object, final boolean animating) {
        final ImageView imageView = ViewCompat.requireViewById((View) object, R.id.image);
        final Drawable background = imageView.getBackground();
        final Stream<Drawable> drawableStream;
        if (background instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) background;
            drawableStream = IntStream.range(0, layerDrawable.getNumberOfLayers())
                    .mapToObj(layerDrawable::getDrawable);
        } else {
            drawableStream = Stream.of(background);
        }
        final Consumer<Animatable> action = animating ? Animatable::start : Animatable::stop;
        drawableStream.select(Animatable.class).forEach(action);
    }

    /**
     * The returned layout is the page key that isViewFromObject compares by identity. A fetch is
     * started before binding, and its result comes back later through handler.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        final LayoutInflater inflater = fragment.getLayoutInflater();
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.item_carousel, container, false);
        container.addView(layout);
        ((ImageButton) ViewCompat.requireViewById(layout, R.id.launch))
                .setOnTouchListener(new RippleTouchListener(layout));
        CarouselItem item = items.get(position);
        // Only items without an image but with an embed get a fetch; an embed URI that HttpUrl
        // can't parse, such as a non-http scheme, is bound without one.
        if (item.imageUri == null && item.embedUri != null) {
            final HttpUrl embedUrl = HttpUrl.parse(item.embedUri.toString());
            if (embedUrl != null) {
                OembedFetchTask task = new OembedFetchTask(layout.getContext(),
                        cancellationSignal, layout);
                task.setCallback(handler, 0);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpUrl[]{embedUrl});
            }
        }
        bindItem(layout, item);
        return layout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        assert object instanceof View;
        return view == object;
    }

    /**
     * Searches by identity for the item bound to the page; POSITION_NONE tells the ViewPager to
     * destroy that page after notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        assert object instanceof View;
        final CarouselItem item = (CarouselItem) ((View) object)
                .getTag(R.id.tag_item_carousel);
        for (int i = 0, s = items.size(); i < s; i++) {
            if (items.get(i) == item) return i;
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        assert object instanceof View;
        View view = (View) object;
        // ViewPager calls this repeatedly for the same page, and the early return keeps the
        // animation from being restarted each time.
        if (view == currentView) return;
        if (currentView != null) setAnimating(currentView, false);
        setAnimating(view, itemsVisible);
        currentView = view;
    }

    /**
     * Clearing the Glide request keeps a pending load from setting a drawable on a page that has
     * been removed.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        view.setOnTouchListener(null);
        ViewCompat.requireViewById(view, R.id.launch).setOnClickListener(null);
        ImageView imageView = ViewCompat.requireViewById(view, R.id.image);
        AppHelpers.getGlideRequestManagerForFragment(fragment).clear(imageView);
        container.removeView(view);
    }

    /**
     * Only the visibility hint is restored; the items themselves are not part of the saved state.
     */
    @Override
    public void restoreState(@Nullable Parcelable parcelable, @Nullable ClassLoader classLoader) {
        if (parcelable == null) return;
        final Bundle bundle = (Bundle) parcelable;
        bundle.setClassLoader(classLoader);
        if (!hintLocked) itemsVisible = bundle.getBoolean("ITEMS_VISIBLE_HINT");
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        final Bundle bundle = new Bundle(1);
        bundle.putBoolean("ITEMS_VISIBLE_HINT", itemsVisible);
        return bundle;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Replaces the shown items and returns the previous ones, or null when nothing changed.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public List<CarouselItem> setItems(@NonNull final List<CarouselItem> items) {
        Objects.requireNonNull(items);
        // Items are kept or dropped by ImageUriFilter; the order of those kept is preserved.
        final List<CarouselItem> filteredItems = (List<CarouselItem>) Stream
                .of(new ObjFilter(new LazyIterator<>(items), ImageUriFilter.instance))
                .collect(Collectors.toList());
        // Compares by value through CarouselItem.equals, so the same content leaves the pages and
        // their running fetches untouched.
        if (this.items.equals(filteredItems)) return null;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        // A fresh signal for tasks started by the new pages; the old one was cancelled above so
        // their tasks stop.
        cancellationSignal = new CancellationSignal();
        final List<CarouselItem> oldItems = this.items;
        // Copied so that later changes to the caller's list don't alter what the pager shows.
        this.items = new ArrayList<>(filteredItems);
        notifyDataSetChanged();
        return oldItems;
    }

    /**
     * Glide target for a page image; container is the page view, used to decide whether the image
     * should animate.
     */
    public final class ImageLoadTarget extends DrawableTarget<ImageView> {
        @NonNull
        public final Object container;

        public ImageLoadTarget(ImageView view, @NonNull Object container) {
            super(view);
            this.container = container;
        }

        @Override
        public void setDrawable(final Drawable drawable, final DrawableTarget.DrawableState state) {
            final ImageView imageView = (ImageView) view;
            imageView.setBackground(drawable);
            // When state is RESOURCE, the scrim is drawn over the background and the image
            // animates only if its page is primary and itemsVisible is set; any other state clears
            // the foreground.
            if (state == DrawableTarget.DrawableState.RESOURCE) {
                imageView.setImageResource(R.drawable.shape_scrim_carousel);
                setAnimating(container, itemsVisible && currentView == container);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Reads the item that bindItem tagged on the page and opens its link in a custom tab; nothing
     * happens without a listener or a link.
     */
    public final void onItemClick(final View view) {
        if (listener != null) {
            final CarouselItem item = (CarouselItem) view.getTag(R.id.tag_item_carousel);
            if (item.link != null) {
                final HomeFragment homeFragment = (HomeFragment) listener;
                if (item.link != null) AppHelpers.openCustomTab(homeFragment.requireContext(), item.link);
            }
        }
    }

    /**
     * Re-runs for every new page: tags the item for getItemPosition and onItemClick, and falls
     * back to description_carousel_page when the title is null or empty.
     */
    public final void bindItem(@NonNull View container, @NonNull CarouselItem item) {
        container.setTag(R.id.tag_item_carousel, item);
        container.setContentDescription(
                TextUtils.isEmpty(item.title)
                        ? container.getContext().getText(R.string.description_carousel_page)
                        : item.title);
        // Pages without a link are not clickable, are disabled and hide the launch button.
        final boolean clickable = item.link != null;
        container.setClickable(clickable);
        container.setOnClickListener(clickable ? CarouselAdapter.this::onItemClick : null);
        container.setEnabled(clickable);
        final ImageButton button = ViewCompat.requireViewById(container, R.id.launch);
        button.setVisibility(clickable ? View.VISIBLE : View.GONE);
        if (clickable) button.setOnClickListener(new ViewClickListener(this, container));
        final ImageView imageView = ViewCompat.requireViewById(container, R.id.image);
        // No image URI clears the background, for example while an embed fetch is still running.
        if (item.imageUri == null) {
            imageView.setBackground(null);
        } else {
            // Low priority, with the transformed resource cached on disk; the target handles both
            // the image and its animation.
            AppHelpers.getGlideRequestManagerForFragment(fragment)
                    .load(item.imageUri)
                    .priority(Priority.LOW)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .autoClone()
                    .into(new ImageLoadTarget(imageView, container));
        }
    }
}

/*
 * Presents a PageCollection of playlist pages as one flat list for the dialog's ListView.
 * Positions map to a page and a slot by the collection's page size, and a null collection counts
 * as empty. getView binds each row's artwork and name, plus the owner's name for playlists owned
 * by someone else. It enables only rows the current user owns or that are collaborative. When the
 * last loaded row is bound and more remain, it asks the host for the next page.
 */
package playlist.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.image2.ImageRequestBuilder;
import app.json.SpotifyAuth;
import app.json.SpotifyAuth.JsonParsers.Image;
import app.json.SpotifyAuth.JsonParsers.PagingObject;
import app.json.SpotifyAuth.JsonParsers.PlaylistPage;
import app.json.SpotifyAuth.JsonParsers.PlaylistSimple;
import app.spotify.loader.PagedLoader.PageCollection;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ViewUtils2;

import com.bumptech.glide.load.engine.GlideException;
import com.einzelcode.woofmoo.R;

import java.lang.ref.WeakReference;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.bitmap.FitCenter;

import com.annimon.stream.IntStream;

import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class PlaylistAdapter extends BaseAdapter {

    /**
     * Implemented by AddToPlaylistDialog. getCurrentUserId may be null, and onLoadMore receives
     * the bound position and that position divided by the page size.
     */
    public interface AdapterHost {
        @NonNull Fragment getFragment();
        @Nullable String getCurrentUserId();
        void onLoadMore(int lastPosition, int currentPage);
    }

    /**
     * Weak, so the adapter does not keep the host alive. Once cleared, isEnabled treats every row
     * as enabled and getView returns convertView as given.
     */
    @NonNull public final WeakReference<AdapterHost> host;
    /**
     * Set by the host's loader callbacks; null means nothing is loaded.
     */
    @Nullable public PageCollection<PlaylistPage> pages;

    public PlaylistAdapter(@NonNull AdapterHost host) {
        this.host = new WeakReference<>(host);
    }

    /** {@inheritDoc} */
    @Override public boolean hasStableIds() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled for each row.
        return false;
    }

    /** {@inheritDoc} */
    @Override public boolean isEnabled(int position) {
        final AdapterHost host = this.host.get();
        final String id = host == null ? null : host.getCurrentUserId();
        // Without a known user, every row is selectable.
        if (id == null) { return true; }
        PlaylistSimple item = (PlaylistSimple) getItem(position);
        // For user "a", a playlist owned by "b" is enabled only if it is collaborative.
        return id.equals(item.owner.id) || item.collaborative;
    }

    /** {@inheritDoc} */
    @Override public int getCount() {
        // Sums the item counts of every stored page: pages of 20 and 7 items give 27.
        int n = 0; if (pages != null) {
            final PageCollection<PlaylistPage> pages = this.pages;
            final IntStream range = IntStream.range(0, pages.pages.size());
            final IntFunction valueAt = pages.pages::valueAt;
            final IntMapToObj iterator = new IntMapToObj<>(range.iterator(), valueAt);
            while (iterator.hasNext()) {
                n += ((PagingObject) iterator.next()).items.size();
            }
        }
        return n;
    }

    /** {@inheritDoc} */
    @Override public Object getItem(int position) {
        // Requires pages to be set. With page size 20, position 27 maps to stored page index 1,
        // slot 7. This holds only when every page before the last is full and the pages are stored
        // in order.
        final PageCollection<PlaylistPage> pages = this.pages;
        final int limit = pages.getPageSize();
        if (limit == 0) { throw new IllegalStateException(); }
        final Pair<PlaylistPage, Integer> index =
                Pair.create(pages.pages.valueAt(position / limit), position % limit);
        return index.first.items.get(index.second);
    }

    /** {@inheritDoc} */
    @Override public long getItemId(int position) {
        // Ids are just positions, matching hasStableIds false.
        return position;
    }

    /** {@inheritDoc} */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final AdapterHost host = this.host.get();
        if (host == null) { return convertView; }

        final boolean hasConvertView = (convertView != null);
        final Fragment fragment = host.getFragment();
        final Context context   = fragment.requireContext();

        // A recycled view is reused as is; only new views are inflated.
        if (!hasConvertView) {
            int resId = R.layout.item_dialog_default;
            convertView = LayoutInflater.from(context).inflate(resId, parent, false);
        }

        final ImageView image = (ImageView) ViewCompat.requireViewById(convertView, R.id.image);
        final TextView    text = (TextView) ViewCompat.requireViewById(convertView, R.id.text_primary);
        final TextView subText = (TextView) ViewCompat.requireViewById(convertView, R.id.text_secondary);

        // The base tint is applied once per inflated view, and the image listener later replaces
        // it per row.
        if (!hasConvertView) {
            final TypedArray a =
                 context.obtainStyledAttributes(new int[] {R.attr.colorButtonNormal});
            try { image.setImageTintList(a.getColorStateList(0)); }
            finally { a.recycle(); }
        }

        final PlaylistSimple playlist = (PlaylistSimple) getItem(position);
        // pickImage can return null, in which case a null uri is passed to the request.
        final Image pi = SpotifyAuth.JsonParsers.pickImage(playlist.images, 300);
        final BaseRequestOptions request =
                AppHelpers.getGlideRequestManagerForFragment(fragment)
                .loadUri(pi == null ? null : Uri.parse(pi.url.toString()))
                .placeholder(R.drawable.shape_oval_black)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .priority(Priority.LOW)
                .useCache();
        final BaseRequestOptions transformed = request.fitCenter();
        final ImageRequestBuilder glideRequest = (ImageRequestBuilder) transformed;

        // Success clears the tint so artwork shows in its own colors. Failure tints the image with
        // a color ColorUtils derives from the playlist name. Both return false, so Glide still
        // updates the target itself.
        glideRequest.addListener(new RequestListener() {

            private void applyTint(final ImageViewTarget<Drawable> viewTarget, String colorRef) {
                viewTarget.getView().setImageTintList(
                       colorRef == null ? null : ColorStateList.valueOf(
                               ColorUtils.colorForKey(colorRef, ColorUtils.Palette.LIGHT))
                );
            }

            /** {@inheritDoc} */
            @Override public boolean onResourceReady(Object resource, Object model,
                    Target target, DataSource dataSource, boolean isFirstResource) {
                Drawable d = (Drawable) resource;
                if (target instanceof ImageViewTarget) { applyTint((ImageViewTarget<Drawable>) target, null); }
                return false;
            }

            /** {@inheritDoc} */
            @Override public boolean onLoadFailed(GlideException e, Object model,
                    Target target, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) { applyTint((ImageViewTarget<Drawable>) target, playlist.name); }
                return false;
            }
        });
        glideRequest.into(image);

        text.setText(playlist.name);

        final String uid = host.getCurrentUserId();
        // The owner's name shows only when the playlist belongs to someone other than the current
        // user. A layout pass is requested when setTextOrHide returns true.
        boolean update = ViewUtils2.setTextOrHide(subText, playlist.owner.id.equals(uid) ?
                null : playlist.owner.displayName);
        if (update) { convertView.requestLayout(); }

        // The children take the row's enabled state so they draw the same way as the row.
        final boolean enabled = isEnabled(position);
        for (View v: new View[] {image, text, subText}) {
            v.setEnabled(enabled);
        }

        final PageCollection<PlaylistPage> pages;
        if ((pages = this.pages) != null) {
            final int limit = pages.getPageSize();
            if (limit != 0) {
                final int count = getCount();
                // Asks for the next page when the last loaded item is shown
                if (count != pages.getTotal() && position + 1 == count) {
                    // With total 45 and page size 20, binding position 39 of 40 loaded rows calls
                    // onLoadMore(39, 1). Once all 45 are loaded, count equals total and no further
                    // requests go out.
                    host.onLoadMore(position, position / limit);
                }
            }
        }
        return convertView;
    }
}

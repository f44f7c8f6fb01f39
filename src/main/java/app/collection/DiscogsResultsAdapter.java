/*
 * Turns pages of Discogs releases into DiscogsResultItem rows below an attribution header. It owns
 * the per-release state those rows read while binding: sign-in, wanted IDs, collected releases and
 * two sets of expanded IDs. That state is written to and read back from a Bundle under keys built
 * by buildKey, with the collected map stored as an array of Bundles. A change to the wanted set
 * rebinds only the affected RELEASE row. Binding the last row asks the host for more results until
 * the endless target count is reached.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import app.detail.AttributionItem;
import app.detail.ItemDetailFragment;
import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.Release;
import discogs.DiscogsRequests.ModelParsers.Release.ReleaseType;
import ui.notice.NoticeItem;
import loaders.PagedListLoader;
import util.ArrayUtils;
import app.ui.headers.StickyHeaderAdapter;

import com.einzelcode.woofmoo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import com.annimon.stream.internal.Compat;

/**
 * Provides a binding from Discogs search results to views displayed within a
 * {@link RecyclerView}.
 */
public final class DiscogsResultsAdapter extends StickyHeaderAdapter<IFlexible> implements NoticeItem.ClickHandlerProvider {

    /**
     * Each key is the class name plus the upper-cased part, for example
     * app.collection.DiscogsResultsAdapter.EXPANDED_ENTRY_ITEM_IDS.
     */
    public static final String KEY_EXPANDED_ENTRY_ITEM_IDS =
            buildKey("EXPANDED_ENTRY_ITEM_IDS");
    public static final String KEY_EXPANDED_PROPERTY_LAYOUT_IDS =
            buildKey("EXPANDED_PROPERTY_LAYOUT_IDS");
    public static final String KEY_WANTED_RELEASE_IDS =
            buildKey("WANTED_RELEASE_IDS");
    public static final String KEY_COLLECTED_RELEASE_IDS =
            buildKey("COLLECTED_RELEASE_IDS");

    /**
     * Held through a WeakReference, so the adapter does not keep the fragment reachable and get()
     * may return null.
     */
    public final WeakReference<DiscogsSearchFragment> listenerRef;
    /**
     * These three listeners are the host activity itself, cast in the constructor.
     */
    public final FlexibleAdapter.EndlessScrollListener loadMoreListener;
    // Track IDs of entries that are currently expanded
    public final ArraySet<Long> expandedEntryIds;
    // Track IDs of entries whose extra properties are shown
    public final ArraySet<Long> expandedPropertyLayoutIds;
    public final ItemDetailFragment.ItemClickListener clickListener;
    public final ItemDetailFragment.ItemLongClickListener longClickListener;
    /**
     * Set in the constructor; bindViewHolder reads it to enable the collect and want buttons.
     */
    public boolean isSignedIn;
    /**
     * Release IDs the user wants, changed by setWanted and onRestoreInstanceState. Each bind adds
     * 1 to the want count for an ID found here.
     */
    public final ArraySet<Long> wantedReleaseIds;
    // IDs of collected releases, each mapped to a pair of values
    public final ArrayMap<Long, Pair<Long, Long>> collectedReleases;

    /**
     * Joins the class name and each part, upper-cased with English rules, with dots: buildKey("a",
     * "b") gives app.collection.DiscogsResultsAdapter.A.B.
     */
    public static String buildKey(String... parts) {
        Stream classNameStream = Stream.of(new String[]{DiscogsResultsAdapter.class.getName()});
        Stream partStream = Stream.of(parts);
        UppercaseFunction uppercase = UppercaseFunction.INSTANCE;
        return TextUtils.join(".", Stream.concat(
                classNameStream,
                partStream.map(uppercase)
                ).toArray(StringArrayFactory.INSTANCE));
    }

    /**
     * Each set is cleared before refilling, so restored IDs replace the current ones rather than
     * merge with them. The collected map is rebuilt from the saved Bundle array by
     * ReleaseMapCallback. ofNullable lets a missing array leave the map empty, and select keeps
     * only Bundle elements.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        expandedEntryIds.clear();
        expandedEntryIds.addAll(LongStream.of(
                savedInstanceState.getLongArray(KEY_EXPANDED_ENTRY_ITEM_IDS))
                .boxed()
                .collect(Collectors.toList()));
        expandedPropertyLayoutIds.clear();
        expandedPropertyLayoutIds.addAll(LongStream.of(
                savedInstanceState.getLongArray(KEY_EXPANDED_PROPERTY_LAYOUT_IDS))
                .boxed()
                .collect(Collectors.toList()));
        wantedReleaseIds.clear();
        wantedReleaseIds.addAll(LongStream.of(
                savedInstanceState.getLongArray(KEY_WANTED_RELEASE_IDS))
                .boxed()
                .collect(Collectors.toList()));
        collectedReleases.clear();
        Stream.ofNullable(savedInstanceState.getParcelableArray(KEY_COLLECTED_RELEASE_IDS))
                .select(Bundle.class)
                .forEach(new ReleaseMapCallback(this));
    }

    /**
     * Sets are unboxed into long arrays in iteration order. The collected map is saved as one
     * Bundle per map index, built by ReleaseBundleFactory, so onRestoreInstanceState can read it
     * back element by element.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
        Stream expandedStream = Stream.of(expandedEntryIds);
        outState.putLongArray(KEY_EXPANDED_ENTRY_ITEM_IDS,
                Operators.toLongArray(new ObjMapToLong<>(expandedStream.iterator(), toLong)));
        Stream propertyLayoutStream = Stream.of(expandedPropertyLayoutIds);
        outState.putLongArray(KEY_EXPANDED_PROPERTY_LAYOUT_IDS,
                Operators.toLongArray(new ObjMapToLong<>(propertyLayoutStream.iterator(), toLong)));
        Stream wantedStream = Stream.of(wantedReleaseIds);
        outState.putLongArray(KEY_WANTED_RELEASE_IDS,
                Operators.toLongArray(new ObjMapToLong<>(wantedStream.iterator(), toLong)));

        IntStream indexes = IntStream.range(0, collectedReleases.size());
        ReleaseBundleFactory factory = new ReleaseBundleFactory(this);
        IntMapToObj bundleIterator = new IntMapToObj<>(indexes.iterator(), factory);
        ArrayList list = new ArrayList<>();
        while (bundleIterator.hasNext()) {
            list.add(bundleIterator.next());
        }
        // The list is copied through an Object array of its size into a Bundle array, since
        // putParcelableArray needs a Parcelable array. Sizes of 2147483639 or more are rejected
        // first. The template is empty, so the fallback copy only allocates.
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
            template = copy;
        }
        Object[] values = list.toArray(template);
        Bundle[] bundles = new Bundle[size];
        System.arraycopy(values, 0, bundles, 0, size);
        outState.putParcelableArray(KEY_COLLECTED_RELEASE_IDS, bundles);
    }

    @Override
    public ItemDetailFragment.ItemClickListener getClickListener() {
        return clickListener;
    }

    /**
     * hostActivity must implement the load-more, click and long-click listener interfaces, or the
     * casts below throw ClassCastException; only the annotation click listener is optional.
     */
    public DiscogsResultsAdapter(List<DiscogsResultItem> items,
                          Object hostActivity, DiscogsSearchFragment listener,
                          SharedPreferences sharedPreferences) {
        super(null, hostActivity, true);
        listenerRef = new WeakReference<>(listener);

        expandedEntryIds = new ArraySet<>(0);
        expandedPropertyLayoutIds = new ArraySet<>(0);

        // requireContext throws IllegalStateException if the fragment is not attached. Without
        // preferences, sign-in is the saved authentication state; otherwise it depends on whether
        // an access token loads from them.
        Context context = listener.requireContext();
        isSignedIn = (sharedPreferences == null)
                ? DiscogsRequests.isAuthenticated(context)
                : DiscogsRequests.loadAccessToken(context, sharedPreferences) != null;
        wantedReleaseIds = new ArraySet<>(0);
        collectedReleases = new ArrayMap<>();

        loadMoreListener = (FlexibleAdapter.EndlessScrollListener)hostActivity;
        clickListener = (ItemDetailFragment.ItemClickListener)hostActivity;
        longClickListener = (ItemDetailFragment.ItemLongClickListener)hostActivity;

        /* Set up attribution link */
        CharSequence attribution = context.getText(R.string.attribution_search_discogs);

        // Add annotation click handling where the host supports it
        try {
            // When the host lacks AnnotationClickListener the cast fails, the exception is
            // swallowed and the plain text is used.
            attribution = ItemDetailFragment.addAnnotationClicks(
                    attribution,
                    (ItemDetailFragment.AnnotationClickListener) hostActivity);
        }
        catch (ClassCastException ignored) {
        }
        // The attribution becomes a scrollable header above the results.
        addScrollableHeader(new AttributionItem(attribution));
    }

    /**
     * Payloads for partial updates of result items.
     */
    public enum ExpansionType {
        /**
         * Lets DiscogsResultItem rebind only the expander button and the extra properties.
         */
        PROPERTY_LAYOUT;
    }

    /**
     * Find the adapter position of the release item with the specified ID.
     *
     * @param releaseId ID of the release
     * @param types release types that may match
     * @return Adapter position matching given release ID, -1 if not found.
     */
    public final int findReleasePosition(long releaseId, EnumSet<ReleaseType> types) {
        // Scans every adapter position and skips any item that is not a DiscogsResultItem. A match
        // needs both the ID and one of the given types, so a MASTER and a RELEASE sharing an ID
        // stay apart.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            IFlexible abstractItem = getItem(i);
            if (abstractItem instanceof DiscogsResultItem) {
                DiscogsResultItem item = (DiscogsResultItem)abstractItem;
                if (item.item.releaseId == releaseId && types.contains(item.item.type)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when the release has no entry in collectedReleases.
     */
    public Pair<Long, Long> getCommunityCounts(long releaseId) {
        return collectedReleases.get(releaseId);
    }

    /**
     * Only a RELEASE row is refreshed. The null payload causes a full bind, which recomputes
     * counts, flags and button text.
     */
    public final void refreshRelease(long releaseId) {
        int position = findReleasePosition(releaseId, EnumSet.of(ReleaseType.RELEASE));
        if (position != -1) {
            notifyItemRangeChanged(position, 1, null);
        }
    }

    /**
     * The set's add or remove result tells whether anything changed: marking an already wanted ID
     * as wanted returns false and skips the rebind.
     */
    public void setWanted(long releaseId, boolean isWanted) {
        boolean changed = (isWanted)
                ? wantedReleaseIds.add(releaseId)
                : wantedReleaseIds.remove(releaseId);
        if (changed) {
            refreshRelease(releaseId);
        }
    }

    /**
     * Provide a new dataset backed by the provided list of items.
     *
     * @param page The new list of items to represent the data set, or null
     *             to clear the current data set.
     * @param layoutResources Passed on together with the new data set.
     */
    public void setReleases(PagedListLoader.Pages<Release> page, boolean layoutResources) {
        // The endless target is the pages' totalCount, or 0 when clearing.
        setEndlessTargetCount((page == null) ? 0 : page.totalCount);
        ArrayList<IFlexible> items;
        if (page == null) {
            items = null;
        } else {
            items = new ArrayList<>(page.totalCount);
            int size = page.pages.size();
            // Pages are walked in the order of the pages collection, and each item remembers its
            // page index i rather than its adapter position.
            for (int i = 0; i < size; i++) {
                for (Release release : page.pages.valueAt(i).items) {
                    AbstractFlexibleItem item = new DiscogsResultItem(release, i);

                    // Expand the first result if it has an image and nothing is expanded yet
                    if (expandedEntryIds.isEmpty() && items.isEmpty() && getMainItemCount() == 0 &&
                            release.coverImageUrl != null) {
                        expandedEntryIds.add(release.releaseId);
                    }

                    // Releases without a resource URL are shown but disabled.
                    item.setEnabled(release.resourceUrl != null);

                    items.add(item);
                }
            }
            // Capacity was sized to the full total, which can exceed the number of items loaded so
            // far.
            items.trimToSize();
        }
        // A null list clears the data set.
        updateDataSet(items, layoutResources);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);

        // More results are requested only when the last position binds, holds a result, a
        // load-more listener exists and fewer main items are loaded than the target. With 20 of 50
        // loaded, binding the last row calls onLoadMore with that position and the row's page
        // index; at 50 of 50 nothing happens.
        if (holder instanceof DiscogsResultItem.ViewHolder && loadMoreListener != null &&
                getMainItemCount() != getEndlessTargetCount() &&
                (position + 1) == getItemCount()) {
            IFlexible abstractItem = getItem(position);
            if (abstractItem instanceof DiscogsResultItem) {
                DiscogsResultItem item = (DiscogsResultItem)abstractItem;
                loadMoreListener.onLoadMore(position, item.position);
            }
        }
    }
}

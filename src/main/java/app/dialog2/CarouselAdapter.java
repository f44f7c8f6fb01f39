/*
 * Implements a PagerAdapter for fragments kept in two maps keyed by item id: the live pages and
 * the saved states of destroyed pages. Adds and removes collect in one transaction during an
 * update and are committed in finishUpdate, which guards against nested commits. A change of
 * primary page toggles menu visibility and the user visible hint, and the hint also follows
 * setUserVisible.
 */
package app.dialog2;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment pager adapter that keeps its primary page's user visible hint in line with the host's
 * visibility, and tells listeners when the primary page is set. Pages and the states of the
 * removed ones are kept by getItemId, so a page that moves keeps its own fragment. A page the
 * adapter no longer places is removed, and getItem makes it again.
 */
public abstract class CarouselAdapter extends PagerAdapter {

    public interface Listener {
        void onPrimaryItemSet(CarouselAdapter adapter, ViewGroup container, int position, Object object);
    }

    /**
     * Copy on write, so a listener may add or remove listeners while being notified.
     */
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The pages instantiated and not yet destroyed, by item id.
     */
    public final LongSparseArray<Fragment> fragments = new LongSparseArray<>();

    /**
     * The saved states of the removed pages, by item id; a page made again for the id starts from it.
     */
    public final LongSparseArray<Fragment.SavedState> savedStates = new LongSparseArray<>();

    /**
     * The pages' adds and removes gathered since the update started; finishUpdate commits them.
     */
    public FragmentTransaction transaction;

    /**
     * Applied to the primary page in setPrimaryItem and on each change, so a page that becomes
     * primary takes the host's current visibility.
     */
    public boolean userVisible = true;

    /**
     * The page last given to setPrimaryItem; cleared when that page is destroyed, so a gone page
     * is not toggled later.
     */
    public Object primaryItem;

    public final FragmentManager fragmentManager;

    /**
     * How deep finishUpdate runs in itself.
     */
    public int updateDepth;

    public CarouselAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Makes the page at position.
     */
    public abstract Fragment getItem(int position);

    /**
     * The page's id; its position unless the adapter names another.
     */
    public long getItemId(int position) {
        // Pages that can move must return a stable id here, because fragments and saved states are
        // looked up by it rather than by position.
        return position;
    }

    /**
     * Returns the page at position, or null when it is not instantiated.
     */
    public Fragment getFragment(int position) {
        // Positions out of range give null; e.g. position 2 of a two-page adapter gives null even
        // if a page with id 2 exists.
        return position >= 0 && position < getCount() ? fragments.get(getItemId(position)) : null;
    }

    /**
     * The primary page is visible to the user only while visible is true.
     */
    public void setUserVisible(boolean visible) {
        userVisible = visible;
        // Only a fragment primary page is told; other objects are left alone.
        if (primaryItem instanceof Fragment) {
            ((Fragment) primaryItem).setUserVisibleHint(visible);
        }
    }

    /**
     * Whether the pager rests; false while it is dragged or settling.
     */
    public boolean idle = true;

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Passes the pager's scroll state to the instantiated pages that listen for page changes.
     */
    public void setScrollState(int state) {
        // Only instantiated pages get the state; a page made later does not learn the current one.
        for (int i = 0; i < fragments.size(); i++) {
            final Fragment fragment = fragments.valueAt(i);
            if (fragment instanceof ViewPager.OnPageChangeListener) {
                ((ViewPager.OnPageChangeListener) fragment).onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its id, so a pager without an id cannot host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final long itemId = getItemId(position);
        Fragment fragment = fragments.get(itemId);
        // An existing page is returned without touching the transaction, so reuse adds nothing to
        // commit.
        if (fragment != null) {
            return fragment;
        }
        if (transaction == null) {
            // One transaction serves the whole update; finishUpdate commits it and sets the field
            // back to null.
            transaction = fragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        final Fragment.SavedState state = savedStates.get(itemId);
        if (state != null) {
            // The saved state has to be set before the fragment is added; it stays in the map
            // until a later removal overwrites it.
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        // New pages start without menus and not user visible; setPrimaryItem turns both on for the
        // page that becomes primary.
        fragment.setUserVisibleHint(false);
        fragments.put(itemId, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The page is found by itself: the position it is destroyed at may be one the adapter
        // no longer holds.
        final int index = fragments.indexOfValue(fragment);
        if (index >= 0) {
            // A page never added has no state to save and stores null, which replaces any older
            // state for the id, so the page restarts fresh.
            savedStates.put(fragments.keyAt(index),
                    fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
            fragments.removeAt(index);
        }
        transaction.remove(fragment);
        if (fragment == primaryItem) {
            primaryItem = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        final Bundle state = new Bundle();
        for (int i = 0; i < savedStates.size(); i++) {
            // Saved states use the key "s" plus the item id, e.g. "s4", and pages use "f" plus the
            // id; restoreState splits on that first character.
            state.putParcelable("s" + savedStates.keyAt(i), savedStates.valueAt(i));
        }
        for (int i = 0; i < fragments.size(); i++) {
            // Only added pages can be put into the bundle by the fragment manager.
            if (fragments.valueAt(i).isAdded()) {
                fragmentManager.putFragment(state, "f" + fragments.keyAt(i), fragments.valueAt(i));
            }
        }
        // Nothing to save gives null, as CursorStatePagerAdapter expects.
        return state.isEmpty() ? null : state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // Both maps are replaced by the bundle's contents, not merged with them.
            savedStates.clear();
            fragments.clear();
            for (String key : bundle.keySet()) {
                // Every key is read as one letter and an id: "f12" gives page id 12, so keys must
                // keep this shape.
                final long itemId = Long.parseLong(key.substring(1));
                if (key.startsWith("s")) {
                    savedStates.put(itemId, bundle.getParcelable(key));
                } else if (key.startsWith("f")) {
                    final Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        // Restored pages start without menus; their user visible hint is left as
                        // restored until setPrimaryItem.
                        fragment.setMenuVisibility(false);
                        fragments.put(itemId, fragment);
                    }
                }
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // An update that comes while one commits drops its transaction.
        if (transaction != null && updateDepth == 0) {
            // The depth is raised during the commit, so a finishUpdate run from a page's callbacks
            // skips both the commit and the pass below.
            updateDepth++;
            try {
                transaction.commitNowAllowingStateLoss();
            } finally {
                updateDepth--;
            }
        }
        // Reset in every case, so the next update begins a new transaction.
        transaction = null;
        // A page the pager made while an update committed (a removed page's host brought the tabs
        // up to date) is left out of that commit: it is added once the update is done.
        for (int i = 0; updateDepth == 0 && i < fragments.size(); i++) {
            // Each page still not added gets its own commit once the outer update is done.
            if (!fragments.valueAt(i).isAdded()) {
                fragmentManager.beginTransaction().add(container.getId(), fragments.valueAt(i))
                        .commitNowAllowingStateLoss();
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Visibility is toggled only on a change; repeated calls for the same page leave it as it
        // is.
        if (object != primaryItem) {
            if (primaryItem instanceof Fragment) {
                ((Fragment) primaryItem).setMenuVisibility(false);
                ((Fragment) primaryItem).setUserVisibleHint(false);
            }
            primaryItem = object;
            if (object instanceof Fragment) {
                ((Fragment) object).setMenuVisibility(true);
                ((Fragment) object).setUserVisibleHint(userVisible);
            }
        }
        // Listeners hear every call, whether the primary page changed or not.
        for (Listener listener : listeners) {
            listener.onPrimaryItemSet(this, container, position, object);
        }
    }
}

package app.dialog2;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment pager adapter that keeps its primary page's user visible hint in line with the host's
 * visibility, and tells listeners when the primary page is set. A page the adapter no longer
 * places is removed, and getItem makes it again.
 */
public abstract class CarouselAdapter extends FragmentStatePagerAdapter {

    public interface Listener {
        void onPrimaryItemSet(CarouselAdapter adapter, ViewGroup container, int position, Object object);
    }

    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The pages instantiated and not yet destroyed, by position.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();

    public boolean userVisible = true;

    public Object primaryItem;

    public final FragmentManager fragmentManager;

    /**
     * How deep finishUpdate runs in itself.
     */
    public int updateDepth;

    public CarouselAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    /**
     * The page's id; its position unless the adapter names another.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the page at position, or null when it is not instantiated.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * The primary page is visible to the user only while visible is true.
     */
    public void setUserVisible(boolean visible) {
        userVisible = visible;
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
        for (int i = 0; i < fragments.size(); i++) {
            final Fragment fragment = fragments.valueAt(i);
            if (fragment instanceof ViewPager.OnPageChangeListener) {
                ((ViewPager.OnPageChangeListener) fragment).onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object item = super.instantiateItem(container, position);
        fragments.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        updateDepth++;
        try {
            super.finishUpdate(container);
        } finally {
            updateDepth--;
        }
        // A page the pager made while an update committed (a removed page's host brought the tabs
        // up to date) is left out of that commit: it is added once the update is done.
        for (int i = 0; updateDepth == 0 && i < fragments.size(); i++) {
            if (!fragments.valueAt(i).isAdded()) {
                fragmentManager.beginTransaction().add(container.getId(), fragments.valueAt(i))
                        .commitNowAllowingStateLoss();
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != primaryItem) {
            primaryItem = object;
            if (object instanceof Fragment) {
                ((Fragment) object).setUserVisibleHint(userVisible);
            }
        }
        for (Listener listener : listeners) {
            listener.onPrimaryItemSet(this, container, position, object);
        }
    }
}

/*
 * Supplies the three favorites pages to the pager, one per TabType, and gives each page it creates
 * the current search filter as its FILTER argument. SearchMessageHandler sets filter and refreshes
 * the adapter with filterEnabled false, which makes getItemPosition report -2 for every fragment
 * instead of its tab index; pages built afterwards by getItem carry the new filter.
 */
package app.favorites4;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import app.dialog2.CarouselAdapter;
import app.episodes2.FavoriteEpisodesFragment;
import app.favorites2.FavoriteSegmentsFragment;
import app.favorites3.FavoriteShowsFragment;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public final class FavoritesPagerAdapter extends CarouselAdapter {
    /**
     * Null means no filter; getItem then leaves FILTER out of the arguments.
     */
    public String filter;
    public boolean filterEnabled = true;
    /**
     * Held weakly so the adapter, which outlives the fragment's views, does not keep the context
     * alive; getPageTitle returns null once it is collected.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Declaration order is page order. The ordinal is the page index used by getCount,
     * getItemPosition, getPageTitle and getItem.
     */
    public enum TabType {
        SHOWS(R.string.title_shows, FavoriteShowsFragment.class),
        EPISODES(R.string.title_episodes, FavoriteEpisodesFragment.class),
        SEGMENTS(R.string.title_tracks, FavoriteSegmentsFragment.class);

        public final Class<? extends Fragment> fragmentClass;
        public final int titleResId;

        TabType(int resId, Class<? extends Fragment> cls) {
            this.titleResId = resId;
            this.fragmentClass = cls;
        }
    }

    public FavoritesPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public int getCount() {
        return TabType.values().length;
    }

    /**
     * Outside a refresh, a fragment maps to the ordinal of the first TabType whose class it is an
     * instance of, so a FavoriteEpisodesFragment gives 1; non-fragments and unmatched fragments
     * give -2.
     */
    @Override
    public int getItemPosition(Object obj) {
        if (!(obj instanceof Fragment) || !this.filterEnabled) {
            return -2;
        }
        for (TabType tabType : TabType.values()) {
            if (tabType.fragmentClass.isInstance(obj)) {
                return tabType.ordinal();
            }
        }
        return -2;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        return context.getText(TabType.values()[i].titleResId);
    }

    /**
     * Reads filter at creation time, so a page keeps the filter it was built with until the
     * adapter creates it again; an index outside the enum throws from values()[position].
     */
    @Override
    public Fragment getItem(int position) {
        TabType tabType = TabType.values()[position];
        switch (tabType) {
            case SHOWS: {
                String filter = this.filter;
                Bundle bundle = new Bundle(1);
                if (filter != null) {
                    bundle.putString("FILTER", filter);
                }
                Fragment fragment = new FavoriteShowsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case EPISODES: {
                String filter = this.filter;
                Bundle bundle = new Bundle(1);
                if (filter != null) {
                    bundle.putString("FILTER", filter);
                }
                Fragment fragment = new FavoriteEpisodesFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            case SEGMENTS: {
                String filter = this.filter;
                Bundle bundle = new Bundle(1);
                if (filter != null) {
                    bundle.putString("FILTER", filter);
                }
                Fragment fragment = new FavoriteSegmentsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            default:
                throw new IllegalArgumentException();
        }
    }
}

/*
 * Supplies the two history pages to the navigation history pager, with one Tab entry per page
 * giving its title and fragment class. Each page is built with the current searchQuery as its
 * FILTER argument. Page titles are read through a weakly held context. getItemPosition matches
 * existing page fragments back to their tab by class.
 */
package app.discogs.handler;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.einzelcode.woofmoo.R;

import app.dialog2.CarouselAdapter;
import app.data.functions.HistorySegmentsFragment;
import app.playback3.HistoryEpisodesFragment;

import java.lang.ref.WeakReference;

/**
 * Two fixed pages. Page i is Tab.values()[i], so the enum order is the page order and must match
 * getItem.
 */
public final class NavigationPagerAdapter extends CarouselAdapter {

    public enum Tab {
        EPISODES(R.string.title_episodes, HistoryEpisodesFragment.class),
        SEGMENTS(R.string.title_tracks, HistorySegmentsFragment.class);

        public final int titleResId;
        public final Class<? extends Fragment> fragmentClass;

        Tab(int titleResId, Class<? extends Fragment> fragmentClass) {
            this.titleResId = titleResId;
            this.fragmentClass = fragmentClass;
        }
    }

    /**
     * When false, getItemPosition reports every page as POSITION_NONE, so the pager drops its
     * pages on the next data-set change.
     */
    public boolean filterEnabled = true;
    /**
     * Held weakly so this adapter does not keep the context alive; titles come back null once the
     * context is gone.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Copied into each newly built page as its FILTER argument; null leaves the argument out.
     */
    public String searchQuery;

    public NavigationPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public int getCount() {
        return Tab.values().length;
    }

    @Override
    public int getItemPosition(Object object) {
        // A live page keeps the position of its tab, so a HistorySegmentsFragment stays at 1; any
        // other object is POSITION_NONE.
        if (filterEnabled) {
            final Tab[] tabs = Tab.values();
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i].fragmentClass.isInstance(object)) {
                    return i;
                }
            }
        }

        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // position indexes Tab.values(), so it must be 0 or 1.
        return context.getText(Tab.values()[position].titleResId);
    }

    @Override
    public Fragment getItem(int position) {
        final Fragment fragment;

        // Each call builds a new fragment, and the two cases differ only in the class created.
        final Tab tab = Tab.values()[position];
        switch (tab) {
            case SEGMENTS: {
                final Bundle args = new Bundle(1);
                if (searchQuery != null) {
                    args.putString("FILTER", searchQuery);
                }
                fragment = new HistorySegmentsFragment();
                fragment.setArguments(args);
                break;
            }
            case EPISODES: {
                final Bundle args = new Bundle(1);
                if (searchQuery != null) {
                    args.putString("FILTER", searchQuery);
                }
                fragment = new HistoryEpisodesFragment();
                fragment.setArguments(args);
                break;
            }
            default:
                // Unreachable while the switch covers every Tab.
                throw new IllegalArgumentException();
        }

        return fragment;
    }

}

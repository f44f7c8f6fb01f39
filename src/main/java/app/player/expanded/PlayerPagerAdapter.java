/*
 * Supplies the expanded player's pager with one fragment per entry of pages, in list order.
 * getItem builds each fragment with arguments chosen by its PageType. getItemId keys each page by
 * the type's ordinal. getItemPosition maps a live fragment back to a position by class. PageType
 * holds each page's resources and fragment class. Its matches helper, and TabClickListener's
 * lookup, scan all of its values.
 */
package app.player.expanded;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Range;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.einzelcode.woofmoo.R;

import app.comment.ExpandedPlayerCommentsFragment;
import app.dialog2.CarouselAdapter;
import app.playback2.QueueFragment;
import app.playerui.TransportFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import app.anim.EdgeItemAnimator;

/**
 * Pager adapter for the expanded player's pages. pages starts empty, so getCount() reports 0 until pages
 * is assigned.
 */
public final class PlayerPagerAdapter extends CarouselAdapter {

    /**
     * One constant per page. Its fields carry the fragment class, string, view id and icon
     * resources used by the adapter and the tab views.
     */
    public enum PageType {
        COMMENTS(ExpandedPlayerCommentsFragment.class, R.string.title_comments,
                R.string.description_page_comments, 0, R.id.page_comments,
                R.drawable.ic_forum_black_24dp),
        TRANSPORT(TransportFragment.class, 0,
                R.string.description_page_transport, 0, R.id.page_transport,
                R.drawable.ic_dial_black_24dp),
        QUEUE(QueueFragment.class, R.string.title_playlist,
                R.string.description_page_queue, 0, R.id.page_queue,
                R.drawable.ic_playlist_entry_black_24dp);

        public final Class<? extends Fragment> fragmentClass;
        /**
         * A value of 0 means no title string; TRANSPORT passes 0, which is never a valid resource
         * id.
         */
        public final int titleRes;
        public final int descriptionRes;
        public final int reserved;
        /**
         * This view id is compared with clicked views' ids by PageTypePredicate, so it must be
         * nonzero.
         */
        public final int idRes;
        public final int iconRes;

        PageType(Class<? extends Fragment> fragmentClass, int titleRes, int descriptionRes,
                 int reserved, int idRes, int iconRes) {
            // A constant declared with idRes 0 throws while the enum class initialises, so every
            // constant is guaranteed a real id.
            if (idRes == 0) {
                throw new IllegalArgumentException();
            }
            this.fragmentClass = fragmentClass;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.reserved = reserved;
            this.idRes = idRes;
            this.iconRes = iconRes;
        }

        // Whether the fragment is an instance of any page's fragment class.
        public static boolean matches(Fragment fragment) {
            Stream stream = Stream.of(PageType.values());
            Iterator it = new ObjMap<>(stream.iterator(), PageFragmentClassFunction.INSTANCE);
            while (it.hasNext()) {
                Class<?> item = (Class<?>) it.next();
                if (item.isInstance(fragment)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Held weakly so the adapter does not keep the context alive. The default branch of getItem() can
     * therefore receive a null context.
     */
    public final WeakReference<Context> contextRef;
    /**
     * The ordered page list. Positions, ids and indexOfPage all read this list. The constructor
     * sets it to an empty list, so a caller assigns the real list afterwards.
     */
    public List<PageType> pages;
    /**
     * When false, getItemPosition() returns POSITION_NONE for every object.
     */
    public boolean matchByType = true;
    /**
     * If we have state from a previous instance.
     */
    public boolean restored;

    public PlayerPagerAdapter(FragmentManager fm, Context context, List<PageType> pageTypes) {
        super(fm);
        this.contextRef = new WeakReference<>(context);
        this.pages = Collections.emptyList();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        this.restored = true;
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // position must be within 0..getCount()-1, or pages.get throws.
        PageType page = pages.get(position);
        // Only position 0 counts as the start. For example, position 0 gives Edge.LEFT and
        // position 1 or 2 gives Edge.RIGHT. The COMMENTS and QUEUE pages receive this edge under
        // the key EDGE.
        boolean isEnd = position < 1;
        Fragment fragment;
        EdgeItemAnimator.Edge edge = isEnd ? EdgeItemAnimator.Edge.LEFT : EdgeItemAnimator.Edge.RIGHT;
        Bundle extras;
        String className;
        switch (page) {
            case TRANSPORT: {
                Range<Float> range = TransportFragment.PLAYBACK_SPEED_RANGE;
                extras = new Bundle(1);
                // PageType is an enum and implements no Parcelable interface, so it is
                // Serializable and reaches the transport fragment through putSerializable under
                // VIEW_TAG.
                if (!((Object) page instanceof Parcelable)) {
                    if (page instanceof Serializable) {
                        extras.putSerializable("VIEW_TAG", page);
                    }
                } else {
                    extras.putParcelable("VIEW_TAG", (Parcelable) (Object) page);
                }

                fragment = new TransportFragment();
                fragment.setArguments(extras);
                break;
            }
            case COMMENTS: {
                int flags = ExpandedPlayerCommentsFragment.NO_STATE;
                extras = new Bundle(1);
                extras.putSerializable("EDGE", edge);
                fragment = new ExpandedPlayerCommentsFragment();
                fragment.setArguments(extras);
                break;
            }
            case QUEUE: {
                int flags = QueueFragment.DEFAULT_FLAGS;
                extras = new Bundle(1);
                extras.putSerializable("EDGE", edge);
                fragment = new QueueFragment();
                fragment.setArguments(extras);
                break;
            }
            // Any other type is created by reflection from its class name with no arguments. The
            // context comes from the weak reference and can be null.
            default: {
                className = page.fragmentClass.getName();
                Context context = contextRef.get();
                fragment = Fragment.instantiate(context, className, null);
                break;
            }
        }

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // Using the ordinal keeps a page's id stable when pages is reordered. For example, QUEUE
        // always gets id 2, whatever its position.
        PageType page = pages.get(position);
        return page.ordinal();
    }

    @Override
    public int getItemPosition(Object object) {
        boolean matching = object instanceof Fragment;
        if (matchByType) {
            int count = pages.size();
            for (int index = 0; index < count; index++) {
                Class<? extends Fragment> pageClass = pages.get(index).fragmentClass;
                if (pageClass.isInstance(object)) {
                    return index;
                }
            }
        }

        // POSITION_NONE
        return -2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Returns -1 when the type is not in pages; TabClickListener checks for -1 before moving the
     * pager.
     */
    public int indexOfPage(PageType page) {
        return pages.indexOf(page);
    }
}

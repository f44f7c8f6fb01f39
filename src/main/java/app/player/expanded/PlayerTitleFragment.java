/*
 * One page of the expanded player's title pager: a title TextView and an optional flipper that
 * cycles through subtitle lines. Text comes from findBundle, which prefers contentBundle, written
 * by PlayerPagerAdapter2.refreshPageContent, over the creation arguments, and refreshViews applies
 * it to the views. updateSelectedState runs on start, stop, screen and visibility changes, and
 * selects the title and lets the flipper run only while receiverRegistered is set, the
 * user-visible hint is true and the screen is interactive.
 */
package app.player.expanded;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import app.dialog2.HomePagesLoader;
import app.util.AppHelpers;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.AdapterViewFlipperCompat;
import com.einzelcode.woofmoo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class PlayerTitleFragment extends HomePagesLoader implements ViewPager.OnPageChangeListener {
    public static final int defaultFlag = 0;
    public TextView titleView;
    // Can be null
    public AdapterViewFlipperCompat subtitleFlipper;
    public ArrayAdapter<CharSequence> subtitleAdapter;
    /**
     * Starts empty, so until the adapter writes into it every lookup falls back to the arguments.
     */
    public final Bundle contentBundle = new Bundle(2);

    @Override
    public void onScreenStateChanged(boolean visible) {
        updateSelectedState();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        updateSelectedState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_player_expanded_title, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdapterViewFlipperCompat subtitleFlipper = this.subtitleFlipper;
        if (subtitleFlipper != null) {
            subtitleFlipper.setAdapter(null);
            this.subtitleFlipper = null;
        }
        subtitleAdapter = null;
        titleView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSelectedState();
    }

    @Override
    public void onStop() {
        super.onStop();
        updateSelectedState();
    }

    public final void updateSelectedState() {
        boolean state = receiverRegistered && getUserVisibleHint() && isScreenInteractive();
        // The title goes through MarqueeTextPredicate before being selected; a TextView's marquee
        // scrolls only while it is selected.
        Stream views = Stream.of(new TextView[]{titleView, null}).withoutNulls();
        Iterator iterator = new ObjFilter<>(views.iterator(), MarqueeTextPredicate.INSTANCE);
        while (iterator.hasNext()) {
            ((TextView) iterator.next()).setSelected(state);
        }
        // autoStart is set before updateFlipping so the flipper starts or stops to match the
        // state.
        AdapterViewFlipperCompat subtitleFlipper = this.subtitleFlipper;
        if (subtitleFlipper != null) {
            if (state) {
                subtitleFlipper.autoStart = true;
                subtitleFlipper.updateFlipping();
            } else {
                subtitleFlipper.autoStart = false;
                subtitleFlipper.updateFlipping();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
        subtitleFlipper = view.findViewById(R.id.flipper_subtitle);

        PlayerPagerAdapter.PageType pageType = (PlayerPagerAdapter.PageType) getArguments().getSerializable("PAGE");
        // The transport page's title uses the bold font, other pages the regular one.
        @FontRes int fontId = pageType == PlayerPagerAdapter.PageType.TRANSPORT ? R.font.lato_bold : R.font.lato_regular;
        // The font may arrive after the view is gone, so the callback re-reads titleView and skips
        // a null one; a failed load keeps the current typeface.
        ResourcesCompat.getFont(titleView.getContext(), fontId, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrievalFailed(int reason) {
            }

            @Override
            public void onFontRetrieved(Typeface typeface) {
                TextView view = titleView;
                if (view != null)
                    view.setTypeface(typeface);
            }
        }, null);

        if (subtitleFlipper != null) {
            // Copied into an ArrayList because an ArrayAdapter backed by Arrays.asList can't be
            // cleared or added to, and refreshPageContent does both.
            ArrayList<CharSequence> array = new ArrayList<>(Arrays.asList(getSubtitles()));
            subtitleAdapter = new ArrayAdapter<>(view.getContext(), R.layout.item_player_expanded_subtitle, array);
            subtitleFlipper.setAdapter(subtitleAdapter);
        }
        refreshViews();
        updateSelectedState();
        updateSelectedState();
    }

    /**
     * Returns the first of contentBundle and the arguments that passes BundleKeyPredicate for the
     * key, or null when neither does.
     */
    public final Bundle findBundle(String key) {
        // check live version first!
        Stream bundles = Stream.of(new Bundle[]{contentBundle, getArguments()});
        BundleKeyPredicate predicate = new BundleKeyPredicate(key);
        ObjFilter iterator = new ObjFilter<>(bundles.iterator(), predicate);
        Optional found;
        if (iterator.hasNext()) {
            found = Optional.of(iterator.next());
        } else {
            found = Optional.empty();
        }
        return (Bundle) found.orElse(null);
    }

    public final CharSequence[] getSubtitles() {
        Bundle bundle = findBundle("SUBTITLES");
        CharSequence[] array = bundle == null ? null : bundle.getCharSequenceArray("SUBTITLES");
        // Never returns null: a missing bundle, key or zero-length array all give an empty array.
        return array == null || array.length == 0 ? new CharSequence[0] : array;
    }

    public final void refreshViews() {
        TextView titleView = this.titleView;
        if (titleView != null) {
            Bundle bundle = findBundle("TITLE");
            ViewUtils2.setTextOrHide(titleView, bundle == null ? null : bundle.getCharSequence("TITLE"));
        }

        if (subtitleFlipper != null) {
            // hide the flipper when every subtitle is blank
            boolean allEmpty = true;
            if (!subtitleAdapter.isEmpty()) {
                // Each adapter position is mapped through TabTitleProvider and
                // AppHelpers.trimWhitespace, and the loop stops at the first non-empty result; an
                // empty adapter skips the loop and also hides the flipper.
                IntStream positions = IntStream.range(0, subtitleAdapter.getCount());
                TabTitleProvider provider = new TabTitleProvider(this);
                IntMapToObj items = new IntMapToObj<>(positions.iterator(), provider);
                Function trim = (Function<CharSequence, CharSequence>) AppHelpers::trimWhitespace;
                ObjMap trimmed = new ObjMap<>(items, trim);
                while (trimmed.hasNext()) {
                    if (!TextUtils.isEmpty((CharSequence) trimmed.next())) {
                        allEmpty = false;
                        break;
                    }
                }
            }
            int visibility = allEmpty ? View.GONE : View.VISIBLE;
            // Visibility is only touched on a change, and the parent is then asked to lay out
            // again because GONE removes the flipper's space.
            if (subtitleFlipper.getVisibility() != visibility) {
                subtitleFlipper.setVisibility(visibility);
                ViewGroup parent = (ViewGroup)getView();
                if (parent != null)
                    parent.requestLayout();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    /**
     * While the pager is dragged or settling, the page draws from a hardware layer; the layer is
     * dropped once the pager is idle.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        View view = getView();
        if (view != null)
            view.setLayerType(state == ViewPager.SCROLL_STATE_IDLE ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
    }
}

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
import androidx.viewpager.widget.ViewPager;

import app.dialog2.DialogBaseFragment;
import app.util.AppHelpers;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.AdapterViewFlipperCompat;
import com.einzelcode.woofmoo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * One pager page that shows a title and a flipper of subtitles. Text is read from contentBundle
 * first, then from the arguments bundle g.
 */
public final class PlayerTitleFragment extends DialogBaseFragment implements ViewPager.OnPageChangeListener {
    public static final int defaultFlag = 0;
    public TextView titleView;
    // Can be null
    public AdapterViewFlipperCompat subtitleFlipper;
    public ArrayAdapter<CharSequence> subtitleAdapter;
    /**
     * Holds text pushed by PlayerPagerAdapter2.refreshPageContent. Its entries take precedence
     * over the arguments.
     */
    public final Bundle contentBundle = new Bundle(2);

    @Override
    public void I5(boolean visible) {
        updateSelectedState();
    }

    @Override
    public void K5(boolean visible) {
        updateSelectedState();
    }

    @Override
    public View P4(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_player_expanded_title, container, false);
    }

    @Override
    public void R4() {
        E = true;
        // Drops view references once the view is torn down. updateSelectedState and refreshViews
        // null-check these fields, so they stay safe to call afterwards.
        AdapterViewFlipperCompat subtitleFlipper = this.subtitleFlipper;
        if (subtitleFlipper != null) {
            subtitleFlipper.setAdapter(null);
            this.subtitleFlipper = null;
        }
        subtitleAdapter = null;
        titleView = null;
    }

    @Override
    public void h5() {
        super.h5();
        updateSelectedState();
    }

    @Override
    public void i5() {
        super.i5();
        updateSelectedState();
    }

    public final void updateSelectedState() {
        // Marquee selection and flipper auto-advance run only while all three conditions hold.
        // Otherwise both are stopped.
        boolean state = X && I && H5();
        v1.u_2 views = v1.u_2.l0(new TextView[]{titleView, null}).z0();
        Iterator iterator = new z1.u_2<>(views.b, MarqueeTextPredicate.instance);
        while (iterator.hasNext()) {
            ((TextView) iterator.next()).setSelected(state);
        }
        AdapterViewFlipperCompat subtitleFlipper = this.subtitleFlipper;
        if (subtitleFlipper != null) {
            if (state) {
                // updateRunning is what applies the new started value, so it must follow every
                // change to started.
                subtitleFlipper.started = true;
                subtitleFlipper.updateRunning();
            } else {
                subtitleFlipper.started = false;
                subtitleFlipper.updateRunning();
            }
        }
    }

    @Override
    public void j5(View view, Bundle savedState) {
        titleView = (TextView) m0.n_2.o(view, R.id.title);
        subtitleFlipper = view.findViewById(R.id.flipper_subtitle);

        // The arguments must contain "PAGE". The TRANSPORT page gets the bold font and every other
        // page the regular one.
        PlayerPagerAdapter.PageType pageType = (PlayerPagerAdapter.PageType) g.getSerializable("PAGE");
        @FontRes int fontId = pageType == PlayerPagerAdapter.PageType.TRANSPORT ? R.font.lato_bold : R.font.lato_regular;
        // The font can arrive after the view is gone, so the callback re-reads titleView and skips
        // null. A failed load keeps the current typeface.
        c0.h_2.d(titleView.getContext(), fontId, new c0.g_2() {
            @Override
            public void c(int reason) {
            }

            @Override
            public void d(Typeface typeface) {
                TextView view = titleView;
                if (view != null)
                    view.setTypeface(typeface);
            }
        }, null);

        if (subtitleFlipper != null) {
            // Copied into an ArrayList because the adapter's clear and add need a growable list. A
            // bare Arrays.asList list throws UnsupportedOperationException on those calls.
            ArrayList<CharSequence> array = new ArrayList<>(Arrays.asList(getSubtitles()));
            subtitleAdapter = new ArrayAdapter<>(view.getContext(), R.layout.item_player_expanded_subtitle, array);
            subtitleFlipper.setAdapter(subtitleAdapter);
        }
        refreshViews();
        updateSelectedState();
        updateSelectedState();
    }

    public final Bundle findBundle(String key) {
        // check live version first!
        v1.u_2 bundles = v1.u_2.l0(new Bundle[]{contentBundle, g});
        BundleKeyPredicate predicate = new BundleKeyPredicate(key);
        z1.u_2 iterator = new z1.u_2<>(bundles.b, predicate);
        v1.r_2 found;
        if (iterator.hasNext()) {
            found = new v1.r_2<>(iterator.next());
        } else {
            found = v1.r_2.b;
        }
        // Null when neither bundle holds the key.
        return (Bundle) found.d(null);
    }

    public final CharSequence[] getSubtitles() {
        Bundle bundle = findBundle("SUBTITLES");
        CharSequence[] array = bundle == null ? null : bundle.getCharSequenceArray("SUBTITLES");
        // A missing or empty array both give a new empty array, so callers never get null.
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
            // An empty adapter counts as all blank. Whitespace-only entries also count as blank,
            // and the first non-blank entry ends the scan.
            if (!subtitleAdapter.isEmpty()) {
                v1.l_2 positions = v1.l_2.B(0, subtitleAdapter.getCount());
                TabTitleProvider provider = new TabTitleProvider(this);
                z1.f_2 items = new z1.f_2<>(positions.b, provider);
                w1.i_2 trim = (w1.i_2<CharSequence, CharSequence>) AppHelpers::trimWhitespace;
                z1.a0_2 trimmed = new z1.a0_2<>(items, trim);
                while (trimmed.hasNext()) {
                    if (!TextUtils.isEmpty((CharSequence) trimmed.next())) {
                        allEmpty = false;
                        break;
                    }
                }
            }
            int visibility = allEmpty ? View.GONE : View.VISIBLE;
            // Visibility is set and a parent layout requested only on an actual change, which
            // avoids a layout pass on every refresh.
            if (subtitleFlipper.getVisibility() != visibility) {
                subtitleFlipper.setVisibility(visibility);
                ViewGroup parent = (ViewGroup)G;
                if (parent != null)
                    parent.requestLayout();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {
        View view = G;
        // Uses a hardware layer only while the pager is moving and drops it once scrolling is
        // idle.
        if (view != null)
            view.setLayerType(state == ViewPager.SCROLL_STATE_IDLE ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
    }
}

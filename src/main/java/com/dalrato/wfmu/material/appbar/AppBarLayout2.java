/*
 * AppBarLayout that registers itself as its own offset listener, so the most recent vertical
 * offset the layout reports is kept and can be read back through getVerticalOffset.
 */
package com.dalrato.wfmu.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarLayout2 extends AppBarLayout implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Holds 0 until the first offset callback arrives.
     */
    public int verticalOffset;

    public AppBarLayout2(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

}

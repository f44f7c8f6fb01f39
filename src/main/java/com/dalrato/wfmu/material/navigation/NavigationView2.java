/*
 * NavigationView subclass that adds only the two-argument constructor used for XML inflation, and
 * passes it straight to the superclass.
 */
package com.dalrato.wfmu.material.navigation;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

public final class NavigationView2 extends NavigationView {

    public NavigationView2(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}

// Stand-in for com.rd.draw.drawer.Drawer (PageIndicatorView 1.0.x, not served here).
// Only the constructor that DrawController calls.
package com.rd.draw.drawer;

import com.rd.draw.data.Indicator;

public class Drawer {
    private final Indicator indicator;

    public Drawer(Indicator indicator) {
        this.indicator = indicator;
    }
}

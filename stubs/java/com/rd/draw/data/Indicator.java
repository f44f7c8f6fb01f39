// Stand-in for com.rd.draw.data.Indicator (PageIndicatorView 1.0.x, not served here).
// Holds what PageIndicatorView sets: the page count and the selected page.
package com.rd.draw.data;

public class Indicator {
    private int count;
    private int selectedPosition;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}

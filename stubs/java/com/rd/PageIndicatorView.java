// Stand-in for com.rd.PageIndicatorView (PageIndicatorView 1.0.x, not served here).
// Only the members the app calls: setCount and setViewPager. It keeps the count and the selected
// page in the tree's own DrawController and draws nothing.
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.draw.controller.DrawController;
import com.rd.draw.data.Indicator;

/**
 * Draws nothing, unlike the library's view, which draws a dot per page.
 */
public class PageIndicatorView extends View {
    private final DrawController drawController = new DrawController(new Indicator());

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * The library's view reads its indicator attributes from attrs; here only View sees them.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCount(int count) {
        drawController.indicator.setCount(count);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        if (pager == null) {
            return;
        }
        final PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            setCount(adapter.getCount());
        }
        drawController.indicator.setSelectedPosition(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                drawController.indicator.setSelectedPosition(position);
                invalidate();
            }
        });
    }
}

package com.alnoVo.r;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that holds the emoji pages.
 */
public class TabPagerView extends ViewPager {

    /**
     * ViewPager's own page listener, under the name the panels use.
     */
    public interface PageChangeListener extends OnPageChangeListener {
    }

    public TabPagerView(Context context) {
        super(context);
    }

    public TabPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Serves a fixed list of already built page views to a ViewPager. instantiateItem attaches the
 * stored view and returns it as the page key, so isViewFromObject is an identity check, and
 * destroyItem only detaches the view while the list keeps it for later.
 */
package com.alnoVo.kh;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情分页的适配器, 每页是一个已建好的视图
 */
public class ExpressionPagerAdapter extends PagerAdapter {
    private List<View> pages;

    public ExpressionPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

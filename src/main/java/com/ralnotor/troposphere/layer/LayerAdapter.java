package com.ralnotor.troposphere.layer;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnotor.troposphere.core.LayoutManager;

/**
 * Shows the pages listed in LayerView.mPages. A page the pager lets go beyond its off-screen limit
 * is released; an adapter being replaced hands back pages near the current one, which keep their
 * view for the next adapter.
 */
class LayerAdapter extends PagerAdapter {
    private final LayerView mLayerView;

    LayerAdapter(LayerView layerView) {
        mLayerView = layerView;
    }

    @Override
    public int getCount() {
        return mLayerView.mPages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayerPage page = mLayerView.mPages.get(position);
        View view = page.prepareView(container);
        LayoutManager.clearParentView(view);
        container.addView(view);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        LayerPage page = (LayerPage) object;
        ViewPager pager = (ViewPager) container;
        if (Math.abs(position - pager.getCurrentItem()) > pager.getOffscreenPageLimit()) {
            page.destroyView();
        } else {
            LayoutManager.clearParentView(page.container);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((LayerPage) object).container == view;
    }
}

/*
 * Reacts to LayerPager events. On page selection it switches the selected and main page and tells
 * the old and new pages' scripts about deactivation and activation. It also posts swipe and
 * location updates and hides the containers of every page except the selected one and its two
 * neighbours. While the user drags, it moves mMainPage to whichever page covers more than half of
 * the pager, so the title follows the finger. addNewItems extends the span through
 * LayerView.refreshAdapter only when scrolling is idle, or settling close to a page boundary.
 */
package com.ralnotor.troposphere.layer;

import android.view.View;

import com.ralnotor.troposphere.utils.NotificationCenter;

/**
 * Listens viewpager actions
 */
class QueueViewPagerHandler implements LayerPager.OnPageChangeListener {
    private LayerView mLayerView;
    private int mScrollState;
    /**
     * True while the scroll offset is within a tenth of a page of a boundary.
     */
    private boolean canSwitchAdapter;
    /**
     * Previous scroll callback values, used to detect the offset crossing the halfway point.
     */
    private float lastOffset;
    private int lastPos;

    QueueViewPagerHandler(LayerView layerView) {
        this.mLayerView = layerView;
    }

    @Override
    public void onPageSelected(int position) {
        mLayerView.mSelectedPosition = position;
        if (mLayerView.mSelectedPage != null && mLayerView.mSelectedPage.name != null) {
            // Index 0 counts as a swipe to the right and any other index as a swipe to the left.
            // The name and title come from the page being left, because mSelectedPage is only
            // replaced afterwards.
            String direction = position == 0 ? "Right" : "Left";
            String title = mLayerView.mSelectedPage.metadata != null ? mLayerView.mSelectedPage.metadata.optString("title", null) : null;
            NotificationCenter.postNotification("layer.swipe", "swipe_direction", direction, "layer_name", mLayerView.mSelectedPage.name, "title", title);
        }
        LayerPage page = mLayerView.mSelectedPage;
        mLayerView.mMainPage = mLayerView.mSelectedPage = mLayerView.mPages.get(position);
        if (page != null && page != mLayerView.mSelectedPage && page.htmlView != null) {
            page.htmlView.loadUrl("javascript: setLayerPageDeactivated()");
        }
        mLayerView.mSelectedPage.setActive();
        // Near a boundary the span may be extended immediately instead of waiting for the scroll
        // to go idle.
        if (canSwitchAdapter) addNewItems();
        mLayerView.mMainPage.updateTitle();
        if (mLayerView.mSelectedPage.metadata != null) {
            mLayerView.controller.onLocationChange(mLayerView.mSelectedPage.url, mLayerView.mSelectedPage.metadata);
        }
        // Visits every linked page that has a built container, not only those in the current span.
        LayerPage p = mLayerView.mHead;
        while (p != null) {
            if (p.container != null) {
                if (p == mLayerView.mSelectedPage || p == mLayerView.mSelectedPage.nextPage || p == mLayerView.mSelectedPage.prevPage) {
                    p.container.setVisibility(View.VISIBLE);
                } else {
                    p.container.setVisibility(View.GONE);
                }
            }
            p = p.nextPage;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        // The title is refreshed both while settling and when idle.
        if (mLayerView.mMainPage != null && (state == LayerPager.SCROLL_STATE_SETTLING || state == LayerPager.SCROLL_STATE_IDLE)) {
            mLayerView.mMainPage.updateTitle();
        }
        addNewItems();
    }

    void addNewItems() {
        // Rebuilding is allowed when the pager is idle, or when it is settling with the offset
        // near a page boundary.
        boolean doIt = mScrollState == LayerPager.SCROLL_STATE_IDLE || canSwitchAdapter && mScrollState == LayerPager.SCROLL_STATE_SETTLING;
        if (!doIt) return;
        if (mLayerView.mSelectedPage == mLayerView.mHead && mLayerView.mSelectedPage.prevPage != null
                || mLayerView.mSelectedPage == mLayerView.mTail && mLayerView.mSelectedPage.nextPage != null) {
            mLayerView.refreshAdapter(mLayerView.mSelectedPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        canSwitchAdapter = positionOffset < 0.1f || positionOffset > 0.9f;

        // Only consecutive drag callbacks for the same position are compared, so a crossing is
        // seen when the offset passes 0.5 between two of them.
        if (mScrollState == LayerPager.SCROLL_STATE_DRAGGING && lastPos == position) {
            // The pager reports the page left of the selected one: falling below half hands the
            // title to the previous page, and rising above half gives it back.
            if (position != mLayerView.mSelectedPosition && mLayerView.mSelectedPage.prevPage != null) {
                if (positionOffset < 0.5f && lastOffset >= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage.prevPage;
                    mLayerView.mMainPage.updateTitle();
                } else if (positionOffset > 0.5f && lastOffset <= 0.5f) {
                    mLayerView.mMainPage = mLayerView.mSelectedPage;
                    mLayerView.mMainPage.updateTitle();
                }
            } else if (positionOffset < 0.5f && lastOffset >= 0.5f) {
                mLayerView.mMainPage = mLayerView.mSelectedPage;
                mLayerView.mMainPage.updateTitle();
            } else if (mLayerView.mSelectedPage.nextPage != null && positionOffset > 0.5f && lastOffset <= 0.5f) {
                mLayerView.mMainPage = mLayerView.mSelectedPage.nextPage;
                mLayerView.mMainPage.updateTitle();
            }
        }
        // Stored for the crossing test in the next callback.
        lastPos = position;
        lastOffset = positionOffset;
    }
}

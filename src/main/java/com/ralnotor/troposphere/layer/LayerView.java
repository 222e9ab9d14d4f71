/*
 * Hosts the pages of a layer in a LayerPager. The pages form a linked list, mHead and mTail bound
 * the span handed to the adapter, and mPages holds that span in order. loadFirst builds the first
 * page from the controller's resources and ad settings. refreshAdapter rebuilds the adapter around
 * the selected page when it sits at an end of the span, widening the span by one page on that side
 * and splicing in an ad page where the positioner says so. QueueViewPagerHandler keeps
 * mSelectedPage and mMainPage in step with swipes.
 */
package com.ralnotor.troposphere.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class LayerView
        extends FrameLayout
        implements HtmlView.RenderListener {

    LayerController controller;
    protected int backgroundColor;
    HashMap<String, LayerPage> mPageMap;
    ArrayList<LayerPage> mPages;
    LayerPage mSelectedPage;
    int mSelectedPosition;
    /**
     * Page whose title is shown; while the user drags, the handler can point it at a neighbour of
     * the selected page.
     */
    LayerPage mMainPage;
    private String mAdUrl;
    /**
     * Ends of the span shown in the pager; the linked list may already continue beyond them.
     */
    LayerPage mHead;
    LayerPage mTail;
    AdPositioner mAdPositioner;
    private LayerAdapter mAdapter;
    private LayerPager mViewPager;
    QueueViewPagerHandler mQueueHandler;
    String mNoInternetConnectionText;
    String mRingColor;
    private boolean mAttachedToWindow;

    public LayerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layer_view, this);
        mViewPager = findViewById(R.id.pager);
        mPageMap = new HashMap<>();
        mPages = new ArrayList<>();
        mAdapter = new LayerAdapter(this);
        mQueueHandler = new QueueViewPagerHandler(this);
        mViewPager.addOnPageChangeListener(mQueueHandler);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(2);
    }

    public void loadFirst(String url, JSONObject resources, LayerController controller) {
        this.controller = controller;

        backgroundColor = controller.manager.getLayoutManager().getTransitionColor();
        mNoInternetConnectionText = (String) Config.opt(controller.getAddress("pull_to_refresh.labels.detailed.no_internet_connection_text"));
        mRingColor = (String) Config.opt(controller.getAddress("pull_to_refresh.android_ring_color"));
        mAdUrl = Utils.realUrl(resources.searchString("ad.url"), url);
        // A missing ad.interval gives -1, which disables ad insertion.
        mAdPositioner = new AdPositioner(resources.searchInt("ad.interval", -1));

        mSelectedPage = new LayerPage(this, url);
        mMainPage = mSelectedPage;
        mTail = mSelectedPage;
        mHead = mSelectedPage;

        // With interval 5 the first page starts at position 3, so the first ad comes after three
        // pages when swiping forward.
        mSelectedPage.position = mAdPositioner.getInitialPosition();
        mPages.add(mSelectedPage);
        mSelectedPage.setResources(url, resources);
        mSelectedPage.prepareView(null);
        refreshAdapter(mSelectedPage);
    }

    void refreshAdapter(LayerPage selectedPage) {
        // The listener is detached while the adapter is replaced, so setAdapter and setCurrentItem
        // do not feed page-change events back into the handler.
        mViewPager.removeOnPageChangeListener(mQueueHandler);
        mSelectedPage = selectedPage;
        mPages.clear();
        // At the head with a previous page, the span grows backwards by one page. When the
        // selected page has position 1, an ad page is first spliced in between it and its previous
        // page.
        if (mSelectedPage.prevPage != null && mSelectedPage == mHead) {
            if (mSelectedPage.position == 1) {
                LayerPage page = new LayerPage(this, mAdUrl);
                page.nextPage = mSelectedPage;
                page.prevPage = mSelectedPage.prevPage;
                mSelectedPage.prevPage.nextPage = page;
                mSelectedPage.prevPage = page;
                page.isAd = true;
            }
            mHead = mSelectedPage.prevPage;
        }
        // At the tail with a next page, the span grows forward. A page whose position equals the
        // interval is followed by an ad page, so with interval 3 the order is 3, ad, 0.
        if (mSelectedPage.nextPage != null && mSelectedPage == mTail) {
            if (mAdPositioner.isAdPosition(mSelectedPage.position)) {
                LayerPage page = new LayerPage(this, mAdUrl);
                page.prevPage = mSelectedPage;
                page.nextPage = mSelectedPage.nextPage;
                mSelectedPage.nextPage.prevPage = page;
                mSelectedPage.nextPage = page;
                page.isAd = true;
            }
            mTail = mSelectedPage.nextPage;
        }
        // Walks from head to tail collecting the span; c counts the pages before the selected one
        // and becomes its pager index.
        LayerPage p = mHead;
        boolean before = true;
        int c = 0;
        while (p != null) {
            mPages.add(p);
            if (before) {
                if (p == mSelectedPage) {
                    before = false;
                } else {
                    c++;
                }
            }
            if (p == mTail) break;
            p = p.nextPage;
        }
        mAdapter = new LayerAdapter(this);
        mViewPager.setAdapter(mAdapter);
        // Selecting index c without animation keeps the same page on screen after the span has
        // changed.
        mViewPager.setCurrentItem(c, false);
        mViewPager.addOnPageChangeListener(mQueueHandler);
        mMainPage = mSelectedPage;
        if (ViewCompat.isAttachedToWindow(this)) {
            mMainPage.updateTitle();
        }
    }

    @Override
    public void renderCompleted() {
        if (mSelectedPage != null) {
            mSelectedPage.updateTitle();
        }
    }

    public void updateNavbar() {
        // Posted to the view's message queue so the title update runs after pending UI work.
        post(() -> {
            if (mMainPage != null) {
                mMainPage.updateTitle();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        // Detaching frees every page view except the selected one.
        clearInvisibleViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    boolean isAttached() {
        return mAttachedToWindow;
    }

    /**
     * Destroys the views of all pages except the selected one. Pages more than one step away are
     * also dropped from mPages and the page map, while the direct neighbours keep their nodes. The
     * adapter is then rebuilt around the selected page.
     */
    public void clearInvisibleViews() {
        // Iterating from the end keeps the indices of unvisited items valid while entries are
        // removed.
        for (int i = mPages.size() - 1; i >= 0; i--) {
            LayerPage p = mPages.get(i);
            if (p != mSelectedPage) {
                p.destroyView();
                if (p != mSelectedPage.nextPage && p != mSelectedPage.prevPage) {
                    mPages.remove(p);
                    mPageMap.remove(p.url);
                }
            }
        }
        refreshAdapter(mSelectedPage);
    }
}

/*
 * Loads one background image named in config and shows it in the header view's logo image, at most
 * once per controller. onNewJump starts the download behind two flags. resourceDownloaded builds
 * the view and sets the image. requestFailed clears the started flag, so a later jump can try
 * again.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.haymarketheaderview.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class BrandHeaderViewController extends BaseController<View> {

    /**
     * Set once the image is shown; from then on, jumps start no new request.
     */
    protected boolean imageLoaded;
    /**
     * Stops a second jump from queuing a duplicate request while the first is still running;
     * cleared on failure.
     */
    protected boolean requestStarted;

    public BrandHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        if (imageLoaded || requestStarted) return;
        JSONObject image = Config.getJSONObject(getAddress("background"));
        if (image == null) return;
        String url = Utils.getAlternativeResourceUrl(image.get("url"));
        if (url == null) return;
        addAsynchronousRequest(url, "background");
        downloadAdditionalResources();
        requestStarted = true;
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        Drawable imageDrawable = getDrawable("background");
        createView();
        ((ImageView)view.findViewById(R.id.logo)).setImageDrawable(imageDrawable);
        // Calls the base cancel directly because this class's own override does nothing.
        super.cancelDownloadingResources();
        imageLoaded = true;
    }

    @Override
    public void requestFailed(CacheResponse response) {
        requestStarted = false;
        super.cancelDownloadingResources();
    }

    /**
     * Left empty so that cancel calls from outside do not stop the pending image; this class
     * cancels only through super, on success or failure.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
    }

}

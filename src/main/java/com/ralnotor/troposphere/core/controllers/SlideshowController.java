/*
 * Shows a modal slideshow of the images listed in the downloaded resources. init reads the error
 * image URL, and handleResources queues the two tap-indicator icons and that image before it
 * starts the download. createView builds the view and positions the tap indicator.
 * resourcesDownloaded then picks the starting slide and hands the slides to the view.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;
import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.slideshow.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.SlideshowView;

import org.jsonmap.JSONArray;

@TroposphereController(mimeType = "application/x-slideshow+json", isModal = true)
public class SlideshowController extends BaseController<SlideshowView> {
	private String errorImageUrl;

	public SlideshowController(NavigationManager _manager) {
		super(_manager);
	}

	@Override
	public void init() throws Exception {
		errorImageUrl = Config.getURL(getAddress("error_image_url"));
	}

	@Override
	public void handleResources() {
	    String url = Config.opt(getAddress("tap_indicator.icon_collapsed_url"));
        // Each icon URL comes from optional config and may be replaced by an alternative resource
        // URL before it is queued.
        url = Utils.getAlternativeResourceUrl(url);
		addAsynchronousRequest(url, "icon_collapsed");
        url = Config.opt(getAddress("tap_indicator.icon_expanded_url"));
        url = Utils.getAlternativeResourceUrl(url);
		addAsynchronousRequest(url, "icon_expanded");
		addAsynchronousRequest(errorImageUrl, "error_image");
		downloadAdditionalResources();
	}

	@Override
	protected void createView() {
		view = new SlideshowView(this);
        int leftMargin = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.left_margin")));
        int topMargin = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.top_margin")));
        View indicator = view.findViewById(R.id.tap_notifier);
        indicator.setPadding(leftMargin, topMargin, 0, 0);
        manager.getLayoutManager().setModalBackgroundColor(Color.BLACK);
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();

		int index = 0;
		final String fragment = Utils.getFragment(baseUrl);
		// A numeric URL fragment is a 1-based slide number, so #3 gives index 2.
		if (fragment != null && fragment.matches("\\d+")) {
			index = Integer.parseInt(fragment) - 1;
		}
		final JSONArray slides = mResources.getJSONArray("images");
		// Out-of-range values fall back to the first slide: #0 gives -1, and #12 with ten slides
		// gives 11, and both reset to 0.
		if (index >= slides.size() || index < 0) {
			index = 0;
		}

		view.init(index, slides, baseUrl, this);
	}

	@Override
	public void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Drops the references to the resources and the view after cancelling.
		mResources = null;
		view = null;
	}
}

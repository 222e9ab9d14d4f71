/*
 * A full-screen image slideshow: a ViewPager pages through a JSON array of items, and each page
 * loads its image asynchronously through WebCache, showing a loading indicator until the request
 * finishes or fails. init must run after construction to set the items, adapter and drawables.
 * onPageSelected then fills the title, the caption and the "n of total" label for the selected
 * page. A failed load stores an error title for its position in a shared SparseArray, and
 * onPageSelected shows that title in place of the item's text. Clicks on the button, on pages or
 * on images slide the top label and the bottom bar out of view or back in.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.controllers.SlideshowController;
import com.ralnotor.troposphere.slideshow.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class SlideshowView
	extends IndicatorContainer
	implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	public static final int ANIMATION_DURATION = 300;

	private ViewPager mPager;
	private JSONArray mItems;
	/**
	 * True while the top label and bottom bar are hidden; it is set only by the animation end
	 * actions in onClick.
	 */
	private boolean mExpanded;
	/**
	 * Makes onClick ignore taps during the 300 ms animation; the end action clears it.
	 */
	private boolean animating;
	private ImageButton mExpandCollapseButton;
	private String mLabelOf;
	private String mRequestTag;
	/**
	 * Error titles keyed by page position. requestFailed fills it, and instantiateItem clears the
	 * entry when a page is rebuilt.
	 */
	private SparseArray<String> mErrorMessages;
	private Drawable mExpandDrawable;
	private Drawable mCollapseDrawable;
	private Drawable mErrorDrawable;
	private View mBottomContainer;
	private TextView mTopTextView;
	private TextView mCaptionTextView;
	private TextView mTitleTextView;
	private ScrollView mBottomBar;
	/**
	 * Starts at 0, so a first onPageSelected(0) from init does not post the ads notification.
	 */
	private int mSelectedPosition;
	
	public SlideshowView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.slideshow, this);

		mExpandCollapseButton = (ImageButton) findViewById(R.id.tap_notifier);
		mBottomBar = (ScrollView) findViewById(R.id.bottom_bar);
		// Returning false leaves each touch unconsumed, so the view's own handling still runs.
		OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
			
		};
		mBottomBar.setOnTouchListener(touchListener);
		mBottomContainer = findViewById(R.id.bottom_container);
		mTopTextView = (TextView)findViewById(R.id.text);
		mCaptionTextView = (TextView)findViewById(R.id.caption);
		mCaptionTextView.setOnTouchListener(touchListener);
		mTitleTextView = (TextView)findViewById(R.id.title);
		mTitleTextView.setOnTouchListener(touchListener);
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.addOnPageChangeListener(this);
		
		mErrorMessages = new SparseArray<String>();
		
		// The indicator stays visible until init hides it.
		showIndicator();
	}
	
	/**
	 * Must be called before paging starts: getCount and onPageSelected read mItems, which stays
	 * null until this runs.
	 */
	public void init(int startingIndex, JSONArray items, String baseUrl, SlideshowController slideshowController) {
		mItems = items;
		mLabelOf = Config.getString(slideshowController.getAddress("lang.label.of"));
		TouchImageAdapter adapter = new TouchImageAdapter(baseUrl);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(startingIndex);
		mRequestTag = slideshowController.getTag();
		mExpandDrawable = slideshowController.getDrawable("icon_expanded");
		mCollapseDrawable = slideshowController.getDrawable("icon_collapsed");
		mErrorDrawable = slideshowController.getDrawable("error_image");
		
		mExpandCollapseButton.setImageDrawable(mExpandDrawable);
		mExpandCollapseButton.setVisibility(View.VISIBLE);
		mExpandCollapseButton.setOnClickListener(this);
		findViewById(R.id.slideshow).setVisibility(View.VISIBLE);
		hideIndicator();	
		
		// Called directly so the labels are filled for the starting page. If startingIndex differs
		// from mSelectedPosition, this also posts the ads notification.
		onPageSelected(startingIndex);
	}
	
	@Override
	public void onPageSelected(int position) {
		// Posts only on a real page change, so the repeat call from requestFailed for the same
		// page does not post again.
		if (position != mSelectedPosition) {
			mSelectedPosition = position;
			NotificationCenter.postNotification("google_ads.load");
		}
		
		// Stays GONE unless a title or a caption is non-empty, which hides the whole bottom
		// container.
		int visible = View.GONE;
		String title = null;
		String caption = null;
		
		String errorMessage = mErrorMessages.get(position);
		// An error replaces the item's text: the title stays null and the error title becomes the
		// caption.
		if (errorMessage != null) {
			caption = errorMessage;
		} else {
			JSONObject item = mItems.getJSONObject(position);
			title = item.optString("title", null);
			caption = item.optString("caption", null);
		}
		
		if (TextUtils.isEmpty(title)) {
			mTitleTextView.setVisibility(View.GONE);
		} else {
			visible = View.VISIBLE;
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(title);
		}
		
		if (TextUtils.isEmpty(caption)) {
			mCaptionTextView.setVisibility(View.GONE);
		} else {
			visible = View.VISIBLE;
			mCaptionTextView.setVisibility(View.VISIBLE);
			mCaptionTextView.setText(caption);
		}
		
		// Resets the scroll so a long caption left from the previous page starts at the top.
		mBottomBar.scrollTo(0, 0);
		mBottomContainer.setVisibility(visible);
		
		// For example, position 2 with 10 items and a label of "of" gives "3 of 10".
		String label = Utils.format("%d %s %d", position + 1, mLabelOf, mItems.length());
		mTopTextView.setText(label);
	}
		
	@Override
	public void onPageScrollStateChanged(int state) {		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	class TouchImageAdapter
		extends PagerAdapter {

		private String baseUrl;
			
		TouchImageAdapter(String baseUrl) {
			this.baseUrl = baseUrl;
		}
		
		@Override
		public int getCount() {
			return mItems.length();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			// The item layout's root must be a FrameLoadingIndicator for this cast to work.
			final FrameLoadingIndicator parent = (FrameLoadingIndicator)inflater.inflate(R.layout.slideshow_item, container, false);
			parent.setOnClickListener(SlideshowView.this);
			container.addView(parent);
			parent.showIndicator();
			
	        JSONObject item = mItems.getJSONObject(position);
	        String url = Utils.realUrl(item.optString("url", null), baseUrl);
	        
	        final TouchImageView imageView = (TouchImageView)(parent.findViewById(R.id.image));
	        imageView.setOnClickListener(SlideshowView.this);
	        
	        // Drops any stale error for this position, so a reloaded page does not keep showing an
	        // old failure.
	        mErrorMessages.remove(position);
	        CacheRequest request =
	        		new CacheRequest(
	        			url,
	        			new WebCache.AsyncRequestListener() {
	        				
	        				@Override
	        				public void requestFinished(CacheResponse response) {
			        			parent.hideIndicator();
			        			imageView.setImageDrawable((Drawable)response.value);
			        			imageView.setVisibility(View.VISIBLE);
	        				}
	        				
	        				@Override
	        				public void requestFailed(CacheResponse response) {
			        			parent.hideIndicator();
			        			parent.setTag(null);
			        			imageView.setImageDrawable(mErrorDrawable);
			        			imageView.setVisibility(View.VISIBLE);
			    				String errorMessage = Controller.getErrorTitle(response.getStatusCode());
			    				mErrorMessages.put(position, errorMessage);
			    				// Refreshes the selected page rather than the failed position, so
			    				// the error caption appears only if that page is on screen.
			    				onPageSelected(mSelectedPosition);
	        				}
	        				
	        				@Override
	        				public void processResponse(CacheResponse response) {
		        				Utils.processResponse(
		        					response,
		        					null,
		        					response.getContentType());
	        				}

	        				@Override
	        				public void onCancel() {
	        					parent.setTag(null);
	        				}
	        				
	        			}
        			);
	        // The request is stored as the page view's tag so destroyItem can cancel it.
	        // requestFailed and onCancel clear the tag, so destroyItem skips those requests.
	        parent.setTag(request);
	        request.setTag(mRequestTag);
	        
	        // Drop any cached copy before requesting the image.
	        WebCache.getInstance().delete(url);
	        WebCache.getInstance().get(request);

	        return parent;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View)object;
			container.removeView(view);
			CacheRequest request = (CacheRequest)view.getTag();
			if (request != null) {
				request.cancel();
			}
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view is its own key object.
			return view == object;
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Caps the bottom bar at 40% of the available height; for example, a height of 1000 px
		// limits it to 400 px.
		mBottomBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height * 0.4f), MeasureSpec.AT_MOST));
	}

	@Override
	public void onClick(View v) {
		if (animating) {
			return;
		}
		animating = true;
		// Both views are GONE after a collapse, so they are made visible before they slide back to
		// translation 0.
		if (mExpanded) {
			mExpandCollapseButton.setImageDrawable(mExpandDrawable);
			mBottomBar.setVisibility(View.VISIBLE);
			mTopTextView.setVisibility(View.VISIBLE);
			mBottomBar.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0.0f);
			mTopTextView.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0.0f)
				.withEndAction(
					new Runnable() {
						@Override
						public void run() {
							// Clears the guard and the state only after the slide-in ends, so taps
							// during the animation are ignored.
							animating = false;
							mExpanded = false;
						}
					});
		}
		else {
			mExpandCollapseButton.setImageDrawable(mCollapseDrawable);
			// Slides the bottom bar down and the top label up by their own heights. Only the
			// label's animation carries the end action, and the two use the same duration, so they
			// finish together.
			mBottomBar.animate().setDuration(ANIMATION_DURATION).translationY(mBottomBar.getHeight());
			mTopTextView.animate().setDuration(ANIMATION_DURATION).translationY(-mTopTextView.getHeight())
				.withEndAction(
					new Runnable() {
						@Override
						public void run() {
							animating = false;
							mExpanded = true;
							// Visibility turns to GONE only once the views are off screen, so they
							// stay visible while they slide.
							mBottomBar.setVisibility(View.GONE);
							mTopTextView.setVisibility(View.GONE);
						}
					});	
		}
	}

}

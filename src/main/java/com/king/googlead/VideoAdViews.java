/*
 * Builds and manages the views for a video ad laid over a GLSurfaceView game view. The constructor
 * puts the game view at index 0 of the given frame layout, or of a new content-view layout, and
 * creates an orientation listener. init adds an overlay holding the ad UI container with its
 * MyVideoView, plus a slot with portrait and landscape end cards and a close button, all hidden at
 * first. show and hide swap video and game view; showCompanionAds scales the end cards to fit and
 * shows the one matching the orientation. term detaches the views and stops the listener.
 */
package com.king.googlead;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.king.adprovider.AdRunnable;

public class VideoAdViews {

	private Context mContext;
	private GLSurfaceView mGameView;
	private FrameLayout mFrameLayout;
	private ViewGroup mAdUIContainer;
	private OrientationEventListener mOrientationEventListener;
	private MyVideoView mVideoView;
	private ViewGroup mCompanionViewPortrait;
	private ViewGroup mCompanionViewLandscape;
	/**
	 * The companion slot layout holding both end cards and the close button, set while the overlay
	 * is built.
	 */
	private ViewGroup mCompanionParentView;
	private ImageButton mButtonCloseCompanion;
	private Activity mActivity;

	public VideoAdViews(Activity activity, FrameLayout frameLayout, GLSurfaceView gameView) {
		mActivity = activity;
		mGameView = gameView;
		mContext = activity;
		
		// Done here so the frame layout exists before init stacks the overlay on it.
		mFrameLayout = addGameViewToFrameLayout(frameLayout);
		createOrientationListener();
	}
	
	public void init() {
		
		// Order matters: the video view must exist before createAdUiContainer sets its layout
		// params. Both end cards and the close button must exist before
		// createVideoOverlayAndAddCompanions adds them to the slot.
		mVideoView = new MyVideoView(mActivity);
		mCompanionViewPortrait = createEndcardRL(mActivity);
		mCompanionViewLandscape = createEndcardRL(mActivity);
		mAdUIContainer = createAdUiContainer(mActivity);
		mAdUIContainer.addView(mVideoView);
		mButtonCloseCompanion = createCompanionCloseButton(mActivity);
		mCompanionParentView = createVideoOverlayAndAddCompanions(mActivity, mFrameLayout, mAdUIContainer);
		// Everything starts hidden, with a transparent slot background, until show or
		// showCompanionAds.
		hideVideoAndCompanionsView();
		
		log("init completed");
	}	
	
	public void hide() {
		
		// Hidden at once on the calling thread; the game view changes run later on the main thread
		// through the posted AdRunnable.
		mVideoView.setVisibility(View.INVISIBLE);
		
		AdRunnable myRunnable = new AdRunnable() {

			@Override
			public void wrappedCode() {
				
				// Forces GLSurfaceView to be drawn
				mGameView.setVisibility(View.VISIBLE);
				mGameView.bringToFront();
				mGameView.invalidate();
			}
		};

		myRunnable.postOnMainThread();
	}
	
	public void show() {
		
		// Made visible at once; raising it and hiding the game view wait for the posted runnable.
		mVideoView.setVisibility(View.VISIBLE);
		
		AdRunnable myRunnable = new AdRunnable() {

			@Override
			public void wrappedCode() {
				
				mVideoView.bringToFront();
				mGameView.setVisibility(View.INVISIBLE);
				mVideoView.invalidate();
			}
		};

		myRunnable.postOnMainThread();	
	}
	
	public void term() {
		// Each view is detached and dropped, so the views exist only between init and term; show,
		// hide and the getters need a new init afterwards.
		detachView(mAdUIContainer);
		mAdUIContainer = null;
		detachView(mCompanionViewPortrait);
		mCompanionViewPortrait = null;
		detachView(mCompanionViewLandscape);
		mCompanionViewLandscape = null;
		detachView(mVideoView);
		mVideoView = null;
		detachView(mCompanionParentView);
		mCompanionParentView = null;
		mButtonCloseCompanion = null;
		
		// Stops orientation callbacks, which read the end-card fields that are now null.
		mOrientationEventListener.disable();
	}

	public static void log(String text) {
	}
	public Activity getActivity() {
		return mActivity;
	}

	private void detachView(View view) {
		// Does nothing for a null view or one without a parent.
		if (view != null && view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
		}	
	}

	public void requestVideoFocus() {
		log("request video focus");
		mVideoView.requestFocus();
	}

	private void hideVideoAndCompanionsView() {

		mVideoView.setVisibility(View.INVISIBLE);
		mButtonCloseCompanion.setVisibility(View.INVISIBLE);
		mCompanionViewPortrait.setVisibility(View.INVISIBLE);
		mCompanionViewLandscape.setVisibility(View.INVISIBLE);
		mCompanionParentView.setBackgroundColor(Color.TRANSPARENT);
	}

	public boolean hasCompanionsLoaded() {

		// True only when both end cards exist with non-zero laid-out width and height, which
		// setCompanionScales divides by.
		return (mCompanionViewPortrait != null && mCompanionViewLandscape != null &&
				
				mCompanionViewPortrait.getWidth() > 0 && mCompanionViewPortrait.getHeight() > 0 &&
				
				mCompanionViewLandscape.getWidth() > 0 && mCompanionViewLandscape.getHeight() > 0);
	}

	public void showCompanionAds() {
		// Scale first, then show the card for the current orientation, then enable the listener so
		// later rotations switch cards.
		setCompanionScales();
		mCompanionParentView.setBackgroundColor(Color.BLACK);
		mButtonCloseCompanion.setVisibility(View.VISIBLE);
		updateOrientation();
		mOrientationEventListener.enable();
	}

	public boolean isPortrait() {
		return this.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public MyVideoView getVideoView() {
		return mVideoView;
	}

	public ViewGroup getAdUIContainer() {
		return mAdUIContainer;
	}

	public ViewGroup getCompanionViewPortrait() {
		return mCompanionViewPortrait;
	}

	public ViewGroup getCompanionViewLandscape() {
		return mCompanionViewLandscape;
	}
	
	public ImageButton getButtonCloseCompanion() {
		return mButtonCloseCompanion;
	}
	
	public Context getContext() {
		return mContext;
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	private FrameLayout addGameViewToFrameLayout(FrameLayout frameLayout) {

		// A view can have only one parent, so the game view is removed from any current one before
		// it is added below.
		FrameLayout frameLayoutGlview = (FrameLayout) mGameView.getParent();

		if (frameLayoutGlview != null) {
			frameLayoutGlview.removeView(mGameView);
		}

		// With no layout supplied, a new FrameLayout becomes the activity's content view.
		if (frameLayout == null) {
			frameLayout = new FrameLayout(mActivity);
			mActivity.setContentView(frameLayout);
		}

		// Index 0 keeps the game view below the overlay that init adds later.
		frameLayout.addView(mGameView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		return frameLayout;
	}

	private ViewGroup createVideoOverlayAndAddCompanions(Activity activity, FrameLayout frameLayout, ViewGroup adUIContainer) {

		RelativeLayout videoOverlayRL = new RelativeLayout(activity);
		RelativeLayout companionAdSlotParent = createCompanionAdSlotParent(activity);

		videoOverlayRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		videoOverlayRL.setId(2);
		videoOverlayRL.addView(adUIContainer);
		videoOverlayRL.addView(companionAdSlotParent);
		frameLayout.addView(videoOverlayRL, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// The portrait card's parent is the slot layout built above by
		// createCompanionAdSlotParent.
		mCompanionParentView = (ViewGroup) mCompanionViewPortrait.getParent();
		return mCompanionParentView;
	}

	private ViewGroup createAdUiContainer(Activity activity) {
		ViewGroup adUiContainer = new RelativeLayout(activity);
		adUiContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// Create a LayoutParams that centers the VideoView in the container
		RelativeLayout.LayoutParams videoRL_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		videoRL_LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Any non-zero subject turns this rule on, as RelativeLayout.TRUE (-1) does.
		videoRL_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		mVideoView.setLayoutParams(videoRL_LayoutParams);

		return adUiContainer;
	}

	private RelativeLayout createCompanionAdSlotParent(Activity activity) {
		RelativeLayout companionAdSlotRL = new RelativeLayout(activity);

		companionAdSlotRL.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams companionAdSlotParent_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		companionAdSlotRL.setLayoutParams(companionAdSlotParent_LayoutParams);

		companionAdSlotRL.addView(mCompanionViewPortrait);
		companionAdSlotRL.addView(mCompanionViewLandscape);
		companionAdSlotRL.addView(mButtonCloseCompanion);

		return companionAdSlotRL;
	}

	private ImageButton createCompanionCloseButton(Activity activity) {
		int buttonResource = R.drawable.companion_close_button_icon;

		ImageButton closeCompanionAd = new ImageButton(activity);
		int sizeDp = 48;
		// 48 dp in pixels, e.g. 144 px at density 3.0; the cast drops any fraction.
		int dpValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, activity.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams closeBtn_LayoutParams = new RelativeLayout.LayoutParams(dpValue, dpValue);
		closeBtn_LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeCompanionAd.setLayoutParams(closeBtn_LayoutParams);
		closeCompanionAd.setScaleType(ImageView.ScaleType.FIT_CENTER);

		Drawable btnImg = activity.getResources().getDrawable(buttonResource);
		closeCompanionAd.setImageDrawable(btnImg);
		// Resource 0 clears the default button background so only the icon shows.
		closeCompanionAd.setBackgroundResource(0);
		closeCompanionAd.setContentDescription("closeAd");

		return closeCompanionAd;
	}

	private void createOrientationListener() {
		mOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Runs on any sensor angle change but decides from the activity's configuration
				// orientation, not from the angle passed in.
				updateOrientation();
			}
		};
	}

	private void updateOrientation() {
		if (isPortrait()) {
			mCompanionViewPortrait.setVisibility(View.VISIBLE);
			mCompanionViewLandscape.setVisibility(View.INVISIBLE);
		} else {
			mCompanionViewPortrait.setVisibility(View.INVISIBLE);
			mCompanionViewLandscape.setVisibility(View.VISIBLE);
		}
	}

	private void setCompanionScales() {
		final float portraitScale;
		final float landscapeScale;

		float scaleBasedOnWidth;
		float scaleBasedOnHeight;

		// Each card gets the largest uniform scale that fits the slot; the other orientation's
		// card is fitted against the slot's width and height swapped. Example in portrait with a
		// 1080x1920 slot: a 320x480 portrait card gives min(1080/320, 1920/480) = min(3.375, 4.0)
		// = 3.375. A 480x320 landscape card gives min(1920/480, 1080/320) = 3.375.
		if (isPortrait()) {
			scaleBasedOnWidth = (float) mCompanionParentView.getWidth() / mCompanionViewPortrait.getWidth();
			scaleBasedOnHeight = (float) mCompanionParentView.getHeight() / mCompanionViewPortrait.getHeight();
			portraitScale = Math.min(scaleBasedOnWidth, scaleBasedOnHeight);

			scaleBasedOnWidth = (float) mCompanionParentView.getHeight() / mCompanionViewLandscape.getWidth();
			scaleBasedOnHeight = (float) mCompanionParentView.getWidth() / mCompanionViewLandscape.getHeight();
			landscapeScale = Math.min(scaleBasedOnWidth, scaleBasedOnHeight);

		} else {
			// Mirror of the portrait branch: the landscape card fits the slot as is, the portrait
			// card fits against swapped dimensions.
			scaleBasedOnHeight = (float) mCompanionParentView.getHeight() / mCompanionViewPortrait.getWidth();
			scaleBasedOnWidth = (float) mCompanionParentView.getWidth() / mCompanionViewPortrait.getHeight();
			portraitScale = Math.min(scaleBasedOnHeight, scaleBasedOnWidth);

			scaleBasedOnHeight = (float) mCompanionParentView.getWidth() / mCompanionViewLandscape.getWidth();
			scaleBasedOnWidth = (float) mCompanionParentView.getHeight() / mCompanionViewLandscape.getHeight();
			landscapeScale = Math.min(scaleBasedOnHeight, scaleBasedOnWidth);
		}

		mCompanionViewPortrait.setScaleX(portraitScale);
		mCompanionViewPortrait.setScaleY(portraitScale);

		mCompanionViewLandscape.setScaleX(landscapeScale);
		mCompanionViewLandscape.setScaleY(landscapeScale);
	}

	private ViewGroup createEndcardRL(Activity activity) {

		RelativeLayout endcardRL = new RelativeLayout(activity);

		RelativeLayout.LayoutParams companionView_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		companionView_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		companionView_LayoutParams.addRule(RelativeLayout.RIGHT_OF);

		endcardRL.setLayoutParams(companionView_LayoutParams);
		endcardRL.setGravity(Gravity.CENTER);

		return endcardRL;
	}
	
}

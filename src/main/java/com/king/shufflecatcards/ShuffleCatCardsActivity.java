package com.king.shufflecatcards;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.king.adprovider.AdProvider;
import com.king.core.GameActivity;
import com.king.googlead.GoogleAdImplementationWrapper;
import com.king.googlead.VideoAdViews;

public class ShuffleCatCardsActivity extends GameActivity {

	private FrameLayout mFrameLayout;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The native library is loaded before the base onCreate runs, so its methods are bound
		// before any setup.
		System.loadLibrary("cardking");
		super.setHasSplashScreen(false);
		super.setMinimizeInsteadOfForceQuit(true);
		super.onCreate(savedInstanceState,0); 
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		enableImmersiveMode(this.getWindow().getDecorView());
		initialiseAdsWrapper();
	}

	/**
	 * 
	 * In order to have the activity working thoughly with full screen, we have to override this method
	 * 
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Immersive flags can be cleared while the window is unfocused, so they are reapplied
			// when focus returns.
			enableImmersiveMode(this.getWindow().getDecorView());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The wrapper stays null until initialiseAdsWrapper has run, so every use is guarded.
		if (AdProvider.wrapper != null) {
			AdProvider.wrapper.appLostFocus();
		}
	}

	@Override
	protected void onResume() {

		// Ads hear of focus before the base class resumes, mirroring onPause, where they hear
		// after.
		if (AdProvider.wrapper != null) {
			AdProvider.wrapper.appGotFocus();
		}
		super.onResume();
	}

	public void enableImmersiveMode(final View decorView) {
		// Check if the system is running KitKat or not, because
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY will cause crash on older system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Below API 19 the flags and the listener are left untouched.
			return;
		}

		decorView.setSystemUiVisibility(getSystemUiVisibilityFlags(decorView.getSystemUiVisibility()));

		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// A cleared FULLSCREEN bit means the system bars were shown, so the full flag set
				// is put back.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView.setSystemUiVisibility(getSystemUiVisibilityFlags(decorView
							.getSystemUiVisibility()));
				}
			}
		});
	}

	private void initialiseAdsWrapper() {
		VideoAdViews videoAdViews = new VideoAdViews(this, mFrameLayout, this.getGameView());
		// VideoAdViews made the frame layout that now holds the game view; getViewGroup returns it.
		mFrameLayout = (FrameLayout) this.getGameView().getParent();
		AdProvider.wrapper = new GoogleAdImplementationWrapper(videoAdViews);
	}
	
	

	/**
	 * 
	 * @param uiVisibilityBits
	 *           - value of decorView.getSystemUiVisibility()
	 * @return value with the added full screen values
	 */
	public int getSystemUiVisibilityFlags(int uiVisibilityBits) {

		// ORs onto the existing bits, so other flags are kept and applying it twice changes
		// nothing.
		return (uiVisibilityBits | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public ViewGroup getViewGroup() {
		return mFrameLayout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Launches the activity once and checks the start-up wiring: the engine is created and given its
 * platform setup, and GameLib keeps the activity. The game view sits inside an overlay frame that
 * becomes the content's first child. The activity requests portrait with immersive system UI, and
 * the ad provider is the Google wrapper with its video views made.
 */
package com.king.shufflecatcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.king.adprovider.AdProvider;
import com.king.core.GameLib;
import com.king.core.GameView;
import com.king.googlead.GoogleAdImplementationWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchCreatesTheEngineTheAdOverlayAndImmersivePortrait() {
        // The launch's log, the engine's calls (tag cardking) among it, goes to the console.
        ShadowLog.stream = System.out;
        // setup() runs the full create, start and resume sequence before the checks.
        ShuffleCatCardsActivity activity = Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup().get();

        assertTrue(Engine.calls().contains("create(0)"));
        assertTrue(Engine.calls().contains("setPlatformSetup(8, 8, 8, 8, 16, 8)"));
        assertEquals(activity, GameLib.mGameActivity);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay frame is the content's first child and the GameView is its first child;
        // getViewGroup() returns that overlay.
        FrameLayout overlay = (FrameLayout) content.getChildAt(0);
        assertTrue(overlay.getChildAt(0) instanceof GameView);
        assertEquals(overlay, activity.getViewGroup());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking checks only these three flags, so other visibility flags may also be set.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        assertTrue(AdProvider.wrapper instanceof GoogleAdImplementationWrapper);
        assertNotNull(GoogleAdImplementationWrapper.mVideoAdViews);
    }
}

/*
 * Drives the Google ad wrapper through a VAST video ad using a local HTTP server that serves VAST
 * XML and video bytes and records every request URI. The engine's state changes are made by
 * calling the wrapper's onEnter methods, and the wrapper's answers are read from the engine log.
 * Every call carries the id 77 passed at init. Tests cover streaming and cached loads, failed
 * downloads, playback events, pause and resume, errors, the companion end card and AdError's
 * builder.
 */
package com.king.shufflecatcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.king.adprovider.AdProvider;
import com.king.adprovider.AdProviderWrapper;
import com.king.googlead.AdError;
import com.king.googlead.GoogleAdImplementationWrapper;
import com.king.googlead.MyVideoView;
import com.king.googlead.VideoAdViews;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * The ad data the wrapper reports: ad id, title, duration in seconds and the AdParameters
     * text, all from the served VAST.
     */
    private static final String META = "a1,Promo,30.0,p=1";
    /**
     * One portrait (320x480) and one landscape (480x320) companion, so the end card can pick by
     * orientation.
     */
    private static final String COMPANIONS = "<Creative><CompanionAds><Companion width=\"320\" height=\"480\"/>"
            + "<Companion width=\"480\" height=\"320\"/></CompanionAds></Creative>";
    /**
     * Bodies served by path; a path missing from the map gets a 404.
     */
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private ShuffleCatCardsActivity mActivity;
    private AdProviderWrapper mAds;

    @Before
    public void launch() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the full URI including the query, so filled tag macros can be checked.
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().toString());
            byte[] file = mFiles.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // "/short.mp4" promises more bytes than it sends.
                exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/short") ? file.length * 2 : file.length);
                OutputStream out = exchange.getResponseBody();
                out.write(file);
            }
            exchange.close();
        });
        mServer.start();
        // Both videos are 1000 zero bytes; only the declared length of the short one differs.
        mFiles.put("/video.mp4", new byte[1000]);
        mFiles.put("/short.mp4", new byte[1000]);
        mActivity = Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup().get();
        mAds = AdProvider.wrapper;
        // Clears what the launch logged, so awaits see only ad calls.
        Engine.clear();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private void serveVast(String media, String adParameters, String companions) {
        // Builds an inline VAST ad with a 30-second linear creative, optional AdParameters, one
        // mp4 media URL and optional companion creatives.
        mFiles.put("/vast.xml", ("<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdTitle>Promo</AdTitle><Creatives>"
                + "<Creative><Linear><Duration>00:00:30</Duration>" + adParameters
                + "<MediaFiles><MediaFile type=\"video/mp4\">" + url(media) + "</MediaFile></MediaFiles></Linear></Creative>"
                + companions + "</Creatives></InLine></Ad></VAST>").getBytes());
    }

    /** The engine enters Init, then Loading with the ad tag URL. */
    private void load(String path, boolean download) {
        // 77 is echoed as the last argument of every call the wrapper makes to the engine.
        mAds.onEnterInit(77);
        AdProvider.moveTo(AdProvider.State.Loading.value, "", 77);
        // The bracketed macros are filled before the request; in portrait they become pl=android,
        // w=320, h=480 and o=p, as streamingLoadFillsTheTagUrlAndReachesReadyToPlay checks.
        mAds.onEnterLoading(url(path) + "?pl=[PLATFORM]&w=[COMPANION_WIDTH]&h=[COMPANION_HEIGHT]&o=[DEVICE_ORIENTATION]",
                500, download, 4.0f);
    }

    private VideoAdViews views() {
        return GoogleAdImplementationWrapper.mVideoAdViews;
    }

    private MyVideoView video() {
        return views().getVideoView();
    }

    /** Streams the ad and plays it until the engine is in Playing. */
    private void loadAndPlay(String companions) {
        // Waits at each step for the wrapper's state request before entering the next state: 5
        // after loading, 6 from LoadingAd and 8 from AboutToPlay.
        serveVast("/video.mp4", "<AdParameters>p=1</AdParameters>", companions);
        load("/vast.xml", false);
        Engine.await("moveTo(5, " + META + ", 77)");
        mAds.onEnterLoadingAd();
        Engine.await("tryMoveTo(6, " + META + ", 77)");
        mAds.onEnterAboutToPlay();
        Engine.await("moveTo(8, " + META + ", 77)");
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock, so delayed and repeating runnables such as progress
        // updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void streamingLoadFillsTheTagUrlAndReachesReadyToPlay() {
        serveVast("/video.mp4", "", "");
        load("/vast.xml", false);
        // Without AdParameters the data ends in no_trafficking_params instead of the parameter
        // text.
        Engine.await("moveTo(5, a1,Promo,30.0,no_trafficking_params, 77)");
        assertTrue(mRequests.contains("/vast.xml?pl=android&w=320&h=480&o=p"));
        // A streamed ad plays straight from the media URL.
        assertEquals(url("/video.mp4"), shadowOf(video()).getVideoPath());
        mAds.onEnterLoadingAd();
        Engine.await("tryMoveTo(6, a1,Promo,30.0,no_trafficking_params, 77)");
    }

    @Test
    public void preloadDownloadsTheVideoIntoTheCacheBeforeReadyToPlay() throws Exception {
        File cached = new File(mActivity.getCacheDir(), "videoAd.mp4");
        // Registers metadata for the cache path so the downloaded file counts as video; without
        // it, as the second load in aShortOrNonVideoDownloadFailsTheLoad shows, the same download
        // fails as invalid.
        ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        serveVast("/video.mp4", "<AdParameters>p=1</AdParameters>", "");
        load("/vast.xml", true);
        Engine.await("tryMoveTo(6, " + META + ", 77)");
        // The whole 1000-byte body is cached before the wrapper asks for state 6.
        assertEquals(1000, Files.readAllBytes(cached.toPath()).length);
        mAds.onEnterAboutToPlay();
        Engine.await("moveTo(8, ");
        // A preloaded ad plays from the cached file, not the URL.
        assertEquals(cached.getPath(), shadowOf(video()).getVideoPath());
    }

    @Test
    public void aShortOrNonVideoDownloadFailsTheLoad() {
        serveVast("/short.mp4", "", "");
        load("/vast.xml", true);
        // A body shorter than its declared length fails the load with 5005.
        Engine.await("moveToLoadErrorState(LOAD_ERR_KING, 5005, ");
        Engine.clear();
        serveVast("/video.mp4", "", "");
        load("/vast.xml", true);
        // A complete download with no video metadata fails with the same code and reports an
        // invalid or corrupted video, and the ad never asks for state 6.
        Engine.await("moveToLoadErrorState(LOAD_ERR_KING, 5005, ");
        assertTrue(Engine.calls().toString().contains("invalid or corrupted video"));
        assertFalse(Engine.heard("tryMoveTo(6, "));
    }

    @Test
    public void playShowsTheVideoReportsProgressPausesResumesAndCompletes() {
        loadAndPlay("");
        View gameView = mActivity.getViewGroup().getChildAt(0);
        assertEquals(View.VISIBLE, video().getVisibility());
        // While the video plays the game view is hidden.
        assertEquals(View.INVISIBLE, gameView.getVisibility());

        shadowOf(video()).setDuration(1000);
        video().seekTo(300);
        idleFor(300);
        // With duration 1000 and position 300, a progress event (9) reports 300 after 300 ms.
        assertTrue(Engine.calls().contains("sendAdProviderEvent(9, 300, 77)"));
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        // A volume change is picked up through the settings content observer and reported as event
        // 12 with the current position.
        mActivity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        Engine.await("sendAdProviderEvent(12, 300, 77)");

        mAds.appLostFocus();
        // Losing focus asks for state 16 with the position; entering PlayingPaused then pauses the
        // video.
        Engine.await("tryMoveTo(16, 300, 77)");
        mAds.onEnterPlayingPaused();
        idleFor(10);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video()).getCurrentVideoState());
        // The position is moved to 0 while paused; after resume it is back at 300, so resuming
        // seeks to the position kept at pause.
        video().seekTo(0);
        mAds.appGotFocus();
        Engine.await("tryMoveTo(17, 0, 77)");
        mAds.onEnterPlayingResumed();
        idleFor(10);
        assertEquals(300, video().getCurrentPosition());

        // The completion listener is called directly; without companions the ad reports 9 with the
        // last position and then 13.
        shadowOf(video()).getOnCompletionListener().onCompletion(new MediaPlayer());
        Engine.await("moveTo(9, 300, 77)");
        Engine.await("moveTo(13, " + META + ", 77)");
        mAds.onEnterAdSessionCompleted();
        idleFor(10);
        assertEquals(View.INVISIBLE, video().getVisibility());
        assertEquals(View.VISIBLE, gameView.getVisibility());
    }

    @Test
    public void anUnreadableVastFailsTheLoadWithoutPlayhead() {
        load("/missing.xml", false);
        Engine.await("moveToLoadErrorState(LOAD, 1010, ");
        // A VAST that cannot be read fails with playhead -1, since nothing has played.
        assertTrue(Engine.calls().get(Engine.calls().size() - 1).endsWith(", -1, 77)"));
    }

    @Test
    public void aMediaPlayerErrorWhilePlayingFailsPlaybackWithItsCodes() {
        loadAndPlay("");
        shadowOf(video()).getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        Engine.await("moveToShowErrorState(PLAY, 400, ");
        String error = Engine.calls().get(Engine.calls().size() - 1);
        // The MediaPlayer what and extra codes are copied into the error message.
        assertTrue(error, error.contains("mediaPlayerErrorCodeWhat: 1;") && error.contains("mediaPlayerErrorCodeExtra: -1004;"));
        mAds.onEnterPlayFailed();
        idleFor(10);
        assertEquals(View.INVISIBLE, video().getVisibility());
        // Entering PlayFailed hides and stops the video.
        assertEquals(ShadowVideoView.STOP, shadowOf(video()).getCurrentVideoState());
    }

    @Test
    public void endCardShowsTheCompanionForTheOrientationUntilClosed() {
        loadAndPlay(COMPANIONS);
        idleFor(100);
        shadowOf(video()).getOnCompletionListener().onCompletion(new MediaPlayer());
        // With companions, completion asks for state 11, the end card, instead of 13.
        Engine.await("moveTo(11, " + META + ", 77)");
        mAds.onEnterDisplayingCompanionAd();
        idleFor(10);
        ViewGroup portrait = views().getCompanionViewPortrait();
        ViewGroup parent = (ViewGroup) portrait.getParent();
        // The companion is scaled by the smaller of the width and height ratios, so it fits the
        // parent both ways; a 320x480 companion in a 640x1200 parent gets min(2.0, 2.5) = 2.0.
        float fit = Math.min((float) parent.getWidth() / portrait.getWidth(), (float) parent.getHeight() / portrait.getHeight());
        assertEquals(fit, portrait.getScaleX(), 0.001f);
        assertEquals(View.VISIBLE, portrait.getVisibility());
        assertEquals(View.INVISIBLE, views().getCompanionViewLandscape().getVisibility());
        assertEquals(View.VISIBLE, views().getButtonCloseCompanion().getVisibility());

        portrait.getChildAt(0).performClick();
        // Clicking the companion asks for state 12 with playhead -1.
        Engine.await("tryMoveTo(12, -1, 77)");
        views().getButtonCloseCompanion().performClick();
        Engine.await("moveTo(13, " + META + ", 77)");
        // Puts the provider back in DisplayingCompanionAd so the back key is tested from the end
        // card.
        AdProvider.moveTo(AdProvider.State.DisplayingCompanionAd.value, "", 77);
        Engine.clear();
        video().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down alone does nothing; key up closes the end card like the close button.
        assertTrue(Engine.calls().isEmpty());
        video().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Engine.await("moveTo(13, " + META + ", 77)");

        mAds.onEnterReadyToLoad();
        idleFor(10);
        // Entering ReadyToLoad removes the ad UI and empties the overlay's second child.
        assertNull(views().getAdUIContainer());
        assertEquals(0, ((ViewGroup) mActivity.getViewGroup().getChildAt(1)).getChildCount());
    }

    @Test
    public void adErrorKeepsTheFirstStateTypeAndCodeAndLogsTheRest() {
        // The builder keeps the first state, type name and code it is given; later values are only
        // logged.
        AdError error = AdError.newBuilder()
                .setErrorState(AdProvider.State.LoadFailed).setErrorState(AdProvider.State.PlayFailed)
                .setErrorTypeName("LOAD").setErrorTypeName("PLAY")
                .setErrorCode(5005).setErrorCode(400)
                .build();
        assertEquals(AdProvider.State.LoadFailed, error.getErrorState());
        assertEquals("LOAD", error.getErrorTypeName());
        assertEquals(5005, error.getErrorCode());
        assertTrue(error.getErrorLog().contains("override error code 5005 with 400"));
        assertFalse(error.getErrorLog().contains("InvalidAdError"));
        // A build with no state or type name is marked InvalidAdError in its log.
        assertTrue(AdError.newBuilder().setErrorCode(1).build().getErrorLog().contains("InvalidAdError"));
    }
}

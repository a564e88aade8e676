/*
 * Implements VideoPlayer on top of the MyVideoView supplied by VideoAdViews. It keeps a
 * three-value playback state so listeners hear onPlay only when starting from stopped and onResume
 * only when coming from paused. Registered PlayerCallbacks are told about play, resume, pause,
 * completion, errors and retrieved URLs. The completion and error listeners set the state back to
 * STOPPED, so the next play counts as a fresh start. setVideoPath gives nothing to the view; it
 * only passes the path to each callback.
 */
package com.king.googlead;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

public class GoogleAdVideoPlayer implements VideoPlayer
{
    /*************************************************************************
     *    PUBLIC METHODS
     ***************************************************************************/

    public void play()
    {
        log("GoogleAdVideoPlayer PLAY");
        // switch the videoview's window's focus
        mVideoAdViews.requestVideoFocus();
        mVideoView.start();
        mVideoView.playMusic();

        // The state is checked after playback starts: STOPPED fires onPlay, PAUSED fires onResume,
        // and PLAYING fires nothing, so repeated play calls do not notify twice.
        switch (mPlaybackState) {
            case STOPPED:
                for (final PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onResume();
                }
                break;
            case PLAYING:
                break;
        }
        mPlaybackState = PlaybackState.PLAYING;
    }

    public void stopPlayback()
    {
        // Stopping sets the state but notifies no callbacks.
        mVideoView.stopPlayback();
        mPlaybackState = PlaybackState.STOPPED;
    }

    public void pause()
    {
        mVideoView.pause();
        mPlaybackState = PlaybackState.PAUSED;
        // Fires onPause on every call, even when playback is already paused.
        for (final PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
            videoPlayerCallback.onPause();
        }
    }

    public void addPlayerCallback(final PlayerCallback playerCallback)
    {
        mVideoPlayerCallbacks.add( playerCallback );
    }

    public void setVideoPath( String path )
    {
        for (final PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
            videoPlayerCallback.onUrlRetrieved(path);
        }
    }

    public int getDuration()
    {
        return mVideoView.getDuration();
    }

    public void seekTo(final int videoPosition)
    {
        // switch the videoview's window's focus
        mVideoAdViews.requestVideoFocus();
        // Seeking neither changes mPlaybackState nor notifies callbacks.
        mVideoView.seekTo(videoPosition);
        mVideoView.resume();
        mVideoView.playMusic();
    }

    public int getCurrentPosition()
    {
        return mVideoView.getCurrentPosition();
    }

    /*************************************************************************
     *    PUBLIC
     ***************************************************************************/

    public GoogleAdVideoPlayer(final VideoAdViews videoViews)
    {
        mVideoView = videoViews.getVideoView();
        mVideoAdViews = videoViews;

        mMediaController = new MediaController(videoViews.getContext());
        mMediaController.setAnchorView(mVideoView);

        mPlaybackState = PlaybackState.STOPPED;

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // reset returns the MediaPlayer to its idle state and setDisplay rebinds it to the
                // view's surface holder before listeners are told playback ended.
                mediaPlayer.reset();
                mediaPlayer.setDisplay(mVideoView.getHolder());
                mPlaybackState = PlaybackState.STOPPED;
                for (final PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onCompleted();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int mediaPlayerErrorCodeWhat, final int mediaPlayerErrorCodeExtra) {
                mPlaybackState = PlaybackState.STOPPED;
                GoogleAdImplementationWrapper.log("MediaPlayer Error: " + mediaPlayerErrorCodeWhat);
                for (final PlayerCallback videoPlayerCallback : mVideoPlayerCallbacks) {
                    videoPlayerCallback.onError(mediaPlayerErrorCodeWhat, mediaPlayerErrorCodeExtra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                return true;
            }
        });
    }

    VideoAdViews mVideoAdViews;
    private MyVideoView mVideoView;
    private MediaController mMediaController;
    /**
     * There is no removal; each notification walks all callbacks in registration order.
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>(1);
    private PlaybackState mPlaybackState;

    /*************************************************************************
     *    PRIVATE MEMBERS
     ***************************************************************************/
    private enum PlaybackState
    {
        STOPPED,
        PAUSED,
        PLAYING
    }

    public static void log(final String text)
    {
    }

}

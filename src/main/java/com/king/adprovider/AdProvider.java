/*
 * Declares the integer codes that Java code exchanges with a native ad provider state machine, and
 * the static native methods that act on that machine. Every native method takes the machine's
 * address as a long, so a caller must already hold that address. States, non-state events and
 * error codes cross the boundary as their int value fields, not as enum objects.
 */
package com.king.adprovider;

public class AdProvider {

  /** Ad provider states; the ordinal values are shared with the native state machine. */
  public enum State {
    /**
     * Each value here equals the constant's ordinal, so a native int can be mapped back to a State
     * by indexing values(). Inserting or reordering constants would break that mapping.
     */
    Init(0),
    ReadyToLoad(1),
    CheckingOSVersion(2),
    OsBelowMinVersion(3),
    Loading(4),
    LoadingAd(5),
    ReadyToPlay(6),
    AboutToPlay(7),
    Playing(8),
    PlayCompleted(9),
    LearnMoreTouched(10),
    DisplayingCompanionAd(11),
    EndCardClicked(12),
    AdSessionCompleted(13),
    ReadyToPlayPaused(14),
    ReadyToPlayResumed(15),
    PlayingPaused(16),
    PlayingResumed(17),
    LoadFailed(18),
    PlayFailed(19);


    public final int value;

    private State(final int newValue) {
      value = newValue;
    }
  }

  /**
   * Events sent to the native state machine that do not cause a state change.
   */

  public enum NonStateEvent {
    VideoFirstQuartile(9),
    VideoMidPoint(10),
    VideoThirdQuartile(11),
    VideoVolumeChanged(12);

    public final int value;

    private NonStateEvent(final int newValue) {
      value = newValue;
    }
  }

  /**
   * Error codes passed to the native state machine.
   */

  public enum ErrorCode {
    VIDEO_DOWNLOAD_FAILED(5005);

    public final int value;

    private ErrorCode(final int newValue) {
      value = newValue;
    }
  }

  public static AdProviderWrapper wrapper;

  /**
   * The state argument is a State value field, and the message is passed along with the
   * transition.
   */
  public static native void moveTo(int state, String message, long adProviderStateMachinePtr);

  public static native void moveToLoadErrorState(String message, int errorCode,
                                                 String errorSubclass, String errorMessage,
                                                 long adProviderStateMachinePtr);

  public static native void moveToShowErrorState(String message, int errorCode,
                                                 String errorSubclass, String errorMessage,
                                                 long adProviderStateMachinePtr);

  public static native boolean tryMoveTo(int state, String message, long adProviderStateMachinePtr);

  public static native int currentState(long adProviderStateMachinePtr);

  public static native void sendAdProviderEvent(int adProviderNonStateEvent, String eventName,
                                                long adProviderStateMachinePtr);
}

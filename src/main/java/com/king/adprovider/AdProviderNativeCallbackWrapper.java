/*
 * Holds one native state machine address, fixed at construction, so callers can drive that machine
 * with enum arguments. Each method turns its enum into the value field and forwards to the
 * matching static native method in AdProvider.
 */
package com.king.adprovider;

public class AdProviderNativeCallbackWrapper {

  private final long mAdProviderStateMachineAddress;

  public AdProviderNativeCallbackWrapper(long adProviderStateMachineAddress) {
    mAdProviderStateMachineAddress = adProviderStateMachineAddress;
  }

  public AdProvider.State currentState() {
    int state = AdProvider.currentState(mAdProviderStateMachineAddress);

    // Maps by position, so it relies on each State value equaling its ordinal. For example, a
    // native result of 6 gives ReadyToPlay, while a number outside 0 to 19 throws
    // ArrayIndexOutOfBoundsException.
    return AdProvider.State.values()[state];
  }

  public void sendAdProviderEvent(AdProvider.NonStateEvent adProviderEvent, String message) {
    AdProvider.sendAdProviderEvent(adProviderEvent.value, message, mAdProviderStateMachineAddress);
  }

  public void tryMoveTo(AdProvider.State newState, String message) {
    AdProvider.tryMoveTo(newState.value, message, mAdProviderStateMachineAddress);
  }

  public void moveTo(AdProvider.State newState, String message) {
    AdProvider.moveTo(newState.value, message, mAdProviderStateMachineAddress);
  }

  public void moveToLoadErrorState(String message, int errorCode,
                                   String errorSubclass, String errorMessage) {
    AdProvider.moveToLoadErrorState(message, errorCode, errorSubclass, errorMessage,
        mAdProviderStateMachineAddress);
  }

  public void moveToShowErrorState(String message, int errorCode,
                                   String errorSubclass, String errorMessage) {
    AdProvider.moveToShowErrorState(message, errorCode, errorSubclass, errorMessage,
        mAdProviderStateMachineAddress);
  }
}

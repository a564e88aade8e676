/*
 * Defines the calls a native ad state machine makes into Java. onEnterInit receives the machine's
 * native address as a long, and onEnterLoading receives the tag URL, bit rate, download flag and
 * minimum OS version.
 */
package com.king.adprovider;

/**
 * What native code calls on the video ad implementation as its ad state machine enters each state.
 */
public interface AdProviderWrapper {
  void onEnterInit(long adStateMachineAddress);

  void onEnterLoading(String incompleteAdTagUrl, int bitRate, boolean isVideoDownloadEnabled, float minOsVersion);

  void onEnterLoadingAd();

  void onEnterReadyToLoad();

  void onEnterAboutToPlay();

  void onEnterPlayFailed();

  void onEnterLoadFailed();

  void onEnterPlayingPaused();

  void onEnterPlayingResumed();

  void onEnterDisplayingCompanionAd();

  void onEnterAdSessionCompleted();

  float getOSVersion();

  void appGotFocus();

  void appLostFocus();
}

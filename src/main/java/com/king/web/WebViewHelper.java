/*
 * A single shared static slot: the last listener stored here receives every event.
 */
package com.king.web;

/**
 * Web view events go to the listener set here (the game activity).
 */
public class WebViewHelper {
    public static WebViewListener mWebViewListener;
}

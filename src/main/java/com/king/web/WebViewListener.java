/*
 * Callbacks for tagged page loads and for back-key presses inside a web view.
 */
package com.king.web;

public interface WebViewListener {
    void onWebViewPageLoadSuccess(int tag);

    void onWebViewPageLoadError(int tag, String error);

    void onWebViewBackKeyDown();

    void onWebViewBackKeyUp();
}

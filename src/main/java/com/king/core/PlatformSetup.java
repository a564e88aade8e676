/*
 * Immutable set of six bit sizes fixed at construction. GameView.initialize passes them in this
 * order to setEGLConfigChooser, which picks a matching EGL config. For example, (5, 6, 5, 0, 16,
 * 0) asks for 16-bit RGB565 colour, no alpha, a 16-bit depth buffer and no stencil.
 */
package com.king.core;

/**
 * The surface format native code asks for: colour, depth and stencil sizes in bits.
 */
public class PlatformSetup {
    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;

    public PlatformSetup(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        mRedSize = redSize;
        mGreenSize = greenSize;
        mBlueSize = blueSize;
        mAlphaSize = alphaSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;
    }

    public int getRedSize() {
        return mRedSize;
    }

    public int getGreenSize() {
        return mGreenSize;
    }

    public int getBlueSize() {
        return mBlueSize;
    }

    public int getAlphaSize() {
        return mAlphaSize;
    }

    public int getDepthSize() {
        return mDepthSize;
    }

    public int getStencilSize() {
        return mStencilSize;
    }
}

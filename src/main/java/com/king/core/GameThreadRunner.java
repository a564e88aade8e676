/*
 * Takes a Runnable to run later; GameLib keeps an instance in mGameThreadRunner.
 */
package com.king.core;

public interface GameThreadRunner {
    void runOnGameThread(Runnable runnable);
}

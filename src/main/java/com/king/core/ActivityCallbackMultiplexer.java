/*
 * Registry where GameActivityListener instances are added and removed.
 */
package com.king.core;

public interface ActivityCallbackMultiplexer {
    void addListener(GameActivityListener listener);

    void removeListener(GameActivityListener listener);
}

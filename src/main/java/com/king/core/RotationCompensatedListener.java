/*
 * Wraps another SensorEventListener. For each event, the x and y values are rewritten in place
 * according to the display's current rotation, and the same event object then goes on to the
 * wrapped listener. Rotation is read again for every event, so turning the screen takes effect at
 * once. The z value and accuracy changes pass through untouched, and ROTATION_0 changes nothing.
 */
package com.king.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;

/**
 * Turns accelerometer readings from the device's natural axes into the axes of the screen as it is
 * rotated, then hands the event on.
 */
public class RotationCompensatedListener implements SensorEventListener {
    private final SensorEventListener mListener;
    private final Display mDisplay;

    public RotationCompensatedListener(SensorEventListener listener, Display display) {
        mListener = listener;
        mDisplay = display;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both values are saved first because values[0] is overwritten before values[1] is
        // computed.
        final float x = event.values[0];
        final float y = event.values[1];
        switch (mDisplay.getRotation()) {
            // Example: at ROTATION_90, a reading of x=2, y=5 becomes x=-5, y=2.
            case Surface.ROTATION_90:
                event.values[0] = -y;
                event.values[1] = x;
                break;
            case Surface.ROTATION_180:
                event.values[0] = -x;
                event.values[1] = -y;
                break;
            case Surface.ROTATION_270:
                event.values[0] = y;
                event.values[1] = -x;
                break;
            default:
                break;
        }
        mListener.onSensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        mListener.onAccuracyChanged(sensor, accuracy);
    }
}

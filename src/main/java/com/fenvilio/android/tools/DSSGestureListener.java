/*
 * Logs each gesture callback it receives under the tag "ShootActivity". Apart from onDown, every
 * override then defers to GestureDetector.SimpleOnGestureListener. Those base methods do nothing
 * and return false, so onDown is the only callback here that claims an event. Attach it to a
 * GestureDetector to trace which gestures fire.
 */
package com.fenvilio.android.tools;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DSSGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "ShootActivity";

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");
        // Return true to keep receiving the rest of the gesture
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress");
        // The base onLongPress does nothing, so this override only adds the log line.
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d(TAG, "onDoubleTap");
        // Returns the base result, false, so a double tap is not reported as consumed.
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d(TAG, "onSingleTapConfirmed");
        return super.onSingleTapConfirmed(e);
    }


    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d(TAG, "onDoubleTapEvent");
        // Called for the down, move and up events inside a double tap, not just once, so this line
        // can log several times per gesture.
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returns false from the base class, leaving the tap unconsumed.
        Log.d(TAG, "onSingleTapUp");
        return super.onSingleTapUp(e);
    }
}

package com.evdarix.old.graphics.interactions;

import android.view.MotionEvent;
import android.view.View;

/**
 * Defines a touch listener class like gesture detector adapter.
 *
 */
public interface ITouchListener
{
	/**
	 * Executed when a pointer goes down on the screen.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_DOWN
	 */
	void onTouchDown(View view, MotionEvent event);

	/**
	 * Executed when the pointer goes up from the screen.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_UP
	 */
	void onTouchUp(View view, MotionEvent event);

	/**
	 * Handles the double-tap gesture.
     * A double tap consists in two consecutive taps occurring within a certain time limit.
	 * @param view target view which generated the Event.
     * @param event MotionEvent given from the Android system.
     * @see GestureDetector.SimpleOnGestureListener#onDoubleTap(MotionEvent)
	 */
	void onDoubleTap(View view, MotionEvent event);

    /**
     * Handles the single-tap conformation.
     * Performed all single-tap related operations.
     * @param view target view which generated the Event.
     * @param event MotionEvent given from the Android system.
     * @see GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed(MotionEvent)
     */
    void onSingleTapConfirmed(View view, MotionEvent event);

    /**
     * Handles the long-press gesture.
     * @param view target view which generated the Event.
     * @param event MotionEvent given from the Android system.
     * @see GestureDetector.SimpleOnGestureListener#onLongPress(MotionEvent)
     */
    void onLongPress(View view, MotionEvent event);

	/**
	 * Executed when a flip to left is detected on pointer release.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_UP
	 */
	void onFlipLeft(View view, MotionEvent event);

	/**
	 * Executed when a flip to right is detected on pointer release.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_UP
	 */
	void onFlipRight(View view, MotionEvent event);

	/**
	 * Executed when a flip to up is detected on pointer release.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_UP
	 */
	void onFlipUp(View view, MotionEvent event);

	/**
	 * Executed when a flip to down is detected on pointer release.
	 * @param view target view which generated the Event.
	 * @param event MotionEvent given from the Android system.
	 * @see MotionEvent#ACTION_UP
	 */
	void onFlipDown(View view, MotionEvent event);
}

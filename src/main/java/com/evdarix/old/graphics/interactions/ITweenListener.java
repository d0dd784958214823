package com.evdarix.old.graphics.interactions;

/**
 * Listens to a one dimensional tween animation.
 *
 */
public interface ITweenListener 
{
	/**
	 * Executed at the animation launch.
	 */
	void onStart(float value);
	
	/**
	 * Executed periodically the animation is running.
	 */
	void onUpdate(float value);
	
	/**
	 * Executed at the result of a normal finish from the animation.
	 */
	void onFinish(float value);
	
	/**
	 * Executed at the result of a forced interrupt of the animation.
	 */
	void onInterrupted(float value);
}

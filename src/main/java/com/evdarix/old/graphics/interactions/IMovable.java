package com.evdarix.old.graphics.interactions;

/**
 * Descrit the methods of Movables.
 * A Movable should consider as normal speed factor one on the X and Y axis. Then, a translation should be handled with dx and dy on the X and Y axis.
 *
 */
public interface IMovable
{
	/**
	 * Translates the movable on the X and Y axis.
	 * The movable should consider as normal speed factor one on the X and Y axis. Then, a translation should be handled with dx and dy on the X and Y axis.
	 * @param dx speed factor (displacement) on X axis.
	 * @param dy speed factor (displacement) on Y axis.
	 */
	void translate(float dx, float dy);

	/**
	 * Translates the movable on the X axis.
	 * The movable should consider as normal speed factor one on the X axis. Then, a translation should be handled with dx on the X axis.
	 * @param dx speed factor (displacement) on X axis.
	 */
	void translateX(float dx);

	/**
	 * Translates the movable on the Y axis.
	 * The movable should consider as normal speed factor one on the Y axis. Then, a translation should be handled with dy on the Y axis.
	 * @param dy speed factor (displacement) on Y axis.
	 */
	void translateY(float dy);
}

package com.evdarix.old.graphics.interactions;

/**
 * Descrit the methods of Resizables.
 *
 */
public interface IResizable
{
	/**
	 * Zooms in the resizable by the given ratio.
	 */
	void zoomIn(float ratio);

	/**
	 * Zooms in the resizable on the given pivot point by the given ratio.
	 * @param pivX point source x to zoom in.
	 * @param pivY point source y to zoom in.
	 */
	void zoomIn(float ratio, float pivX, float pivY);

	/**
	 * Zooms out the resizable by the given ratio.
	 */
	void zoomOut(float ratio);

	/**
	 * Zooms out the resizable on the given pivot point by the given ratio.
	 * @param pivX point source x to zoom out.
	 * @param pivY point source y to zoom out.
	 */
	void zoomOut(float ratio, float pivX, float pivY);
}

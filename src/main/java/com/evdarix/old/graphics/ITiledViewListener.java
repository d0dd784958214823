/*
 * A callback interface that a TiledView notifies, passing itself as the source, when its position,
 * scale or background changes.
 */
package com.evdarix.old.graphics;

/**
 * Told when a TiledView moves, changes scale, or gets its background laid out.
 */
public interface ITiledViewListener {

	public void onPositionUpdated(TiledView source);

	public void onScaleUpdated(TiledView source);

	public void onBackgroundReady(TiledView source);
}

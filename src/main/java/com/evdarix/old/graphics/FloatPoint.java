/*
 * A mutable pair of float coordinates with public fields, used for a position or a displacement.
 */
package com.evdarix.old.graphics;

/**
 * A point or a move in float pixels.
 */
public class FloatPoint {

	public float x;
	public float y;

	public FloatPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}

/*
 * Shows a zoomable, pannable image as a background view with a grid of tile image views stacked
 * above it in a FrameLayout. Every zoom and pan call goes to the background view, and each tile
 * then copies the background's scale and position into its own matrix so the grid stays aligned
 * with it. When a touch ends, the scale snaps to its limits if it is close to them and the
 * vertical position is pulled back into range. Once zoomed past a threshold, the nested loader
 * fetches thumbnails for on-screen tiles, starting with the most visible one. init must run before
 * loadTiles, because the loader sizes and fills the tile views that init creates.
 */
package com.evdarix.old.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.evdarix.api.util.log.MLLog;
import com.evdarix.old.graphics.interactions.IMovable;
import com.evdarix.old.graphics.interactions.IResizable;
import com.evdarix.old.graphics.interactions.ITouchListener;
import com.evdarix.old.graphics.interactions.ITweenListener;
import com.evdarix.old.graphics.interactions.Tweener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Zoomable view showing a background image with a grid of tiles laid on top of it.
 */
public class TiledView extends FrameLayout
							implements IMovable, IResizable, 
							ITouchListener {

	/**
	 * Log tag shared by all nested classes in this view.
	 */
	private final String TAG = "MLReader";
	
	// Scale saved while zoom is disabled
	private float mDisabledZoomValue = 1;
	/**
	 * Nesting depth of disableZoom calls; only the outermost pair actually removes and restores
	 * the background scale.
	 */
	private int mDisabledZoomStack = 0;
	/**
	 * Self reference used by the nested views to reach the outer view's grid counts and to pass it
	 * to the listener.
	 */
	private TiledView mTiledView;
	
	// The TiledView manages the scaling factor ... 
	private float mWidth, mHeight;
	/**
	 * Grid size, and the full dimensions that the summed tile widths and heights are measured
	 * against; tile index i sits at column i % mXCount and row i / mXCount.
	 */
	private int mXCount, mYCount;
	
	// The image (bitmap) for the tiles are generated from a URI request
	// The tile view specifies the size of the tile to be loaded
	protected BackgroundView mBackgroundView;
	/**
	 * One view per grid cell in row-major order, null until init runs and again after reset().
	 */
	private TileView[] mTileViews;
	
	// Tile loading
	private TilesLoader mTilesLoader;

	/**
	 * Scale at which tiles were last requested; onTouchUp clears the tile cache when the scale no
	 * longer matches it.
	 */
	private float mLastScale = 1.0f;
	
	/**
	 * Zoom limits used by zoomIn clamping and by the snap in onTouchUp; both stay 1 until
	 * onBackgroundReady sets them.
	 */
	protected float mMinScale = 1.0f, mMaxScale = 1.0f;
	
	/**
	 * Never null after construction or init, so callbacks are invoked without checks.
	 */
	private ITiledViewListener mListener;
	
	protected boolean mInit = false;
	
	/**
	 * Filled by getTilesIndexByVisibility: tile indexes sorted from most to least visible, and the
	 * same indexes as offsets from the most visible one.
	 */
	private int[] mTilesByVisibility;
	private int[] mTilesLoadAdjacent;
	/**
	 * Per-tile flag, rewritten on each visibility pass, read by the loader to decide whether a
	 * loaded bitmap is shown or recycled.
	 */
	private boolean[] mTilesVisible;
	
	/**
	 * Tiles are only positioned and loaded while the background scale is strictly above this
	 * value.
	 */
	private float mMinZoomForTiles = 1.5f;
	
	// Global tiledview alpha tween
	private Tweener.Tween mCurrentAlphaTween;
	/**
	 * Alpha tween state: fadeTo stops the running tween before starting another, and the listener
	 * writes each value to the background.
	 */
	private DecelerateInterpolator mAlphaInterpolator;
	private AlphaTweenListener mAlphaTweenListener;
	
	/**
	 * Builds the background, loader, default listener and fade helpers; the tiles are only created
	 * by init. The background starts at half opacity (128 of 255) so the fade-in after it becomes
	 * ready starts from there.
	 */
	public TiledView(Context context) {
		super(context);
				
		mTiledView = this;
		
		mTilesLoader = new TilesLoader();
		mBackgroundView = new BackgroundView(getContext());
		mListener = new BaseTiledViewListener();
		
		mAlphaInterpolator = new DecelerateInterpolator(1.0f);
		mAlphaTweenListener = new AlphaTweenListener();
		
		setAlpha(128);
	}
	
	public TiledView(Context context, float width, float height, int xCount, int yCount) {
		this(context);
		init(width, height, xCount, yCount);
	}
	
	/**
	 * The background is added before the tiles, so the FrameLayout draws the tiles above it;
	 * reset(width, height, ...) removes existing children before calling this again.
	 */
	public void init(float width, float height, int xCount, int yCount) {
		mWidth = width;
		mHeight = height;
		mXCount = xCount;
		mYCount = yCount;

		// No listener, make sure that we have at least a dummy listener
		if (mListener == null) {
			mListener = new BaseTiledViewListener();
		}
		
		MLLog.i(TAG, "TiledView()");
		MLLog.i(TAG, "width = " + mWidth);
		MLLog.i(TAG, "height = " + mHeight);
		MLLog.i(TAG, "xCount = " + mXCount);
		MLLog.i(TAG, "yCount = " + mYCount);
		
		// Background view
		addView(mBackgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Tiles overlay on top of the background
		int len = getTileCount();
		mTileViews = new TileView[len];
		mTilesVisible = new boolean[len];
		for (int i = 0; i < len; i++) {
			mTileViews[i] = new TileView(getContext(), i);
			addView(mTileViews[i], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		
		mInit = true;
	}
	
	/**
	 * Clears images and children only if already initialised, then rebuilds the grid for the new
	 * size.
	 */
	public void reset(float width, float height, int xCount, int yCount) {
		if(mInit) {
			clear();
			removeAllViews();
		}
		init(width, height, xCount, yCount);
		
	}
	
	/**
	 * Returns to the uninitialised state; clear() also closes the tile image list, so tilesEnabled
	 * stays false until loadTiles runs again.
	 */
	public void reset() {
		
		if(mInit) {
			clear();
			
			removeAllViews();
			
			mTileViews = null;
			mWidth = 0;
			mHeight = 0;
			mXCount = 0;
			mYCount = 0;
			mTilesVisible = null;
		}
		mInit = false;
	}
	
	public boolean isSet() {
		return mInit;
	}
	
	public boolean isReady() {
		return mBackgroundView.mReady;
	}

	public void setListener(ITiledViewListener listener) {
		mListener = listener;
	}

	public ITiledViewListener getListener() {
		return mListener;
	}
	
	/**
	 * The rate is clamped so the resulting scale stays within limits, e.g. scale 2, rate 1.5 and
	 * max 2.5 gives 3 > 2.5, so realRate = 2.5 / 2 = 1.25. The background's one-argument zoom
	 * keeps its top-left corner fixed.
	 */
	public void zoomIn(final float rate) {
		float scale = getScale() * rate;
		float realRate = rate;
		if (scale < mMinScale) {
			realRate = mMinScale / getScale();
		} else if (scale > mMaxScale) {
			realRate = mMaxScale / getScale();
		}
		
		// Zoom in background (also applies to the tiles)
		mBackgroundView.zoomIn(realRate);
		updateTiles();
		mListener.onScaleUpdated(this);
	}

	/**
	 * Same clamping as above, but the background scales about the given view point instead of its
	 * top-left corner.
	 */
	public void zoomIn(final float rate, float centerX, float centerY) {
		float scale = getScale() * rate;
		float realRate = rate;
		if (scale < mMinScale) {
			realRate = mMinScale / getScale();
		} else if (scale > mMaxScale) {
			realRate = mMaxScale / getScale();
		}
		
		mBackgroundView.zoomIn(realRate, centerX, centerY);
		updateTiles();
		mListener.onScaleUpdated(this);
	}

	public void zoomOut(final float rate) {
		zoomIn(1 / rate);
	}

	public void zoomOut(final float rate, float centerX, float centerY) {
		zoomIn(1 / rate, centerX, centerY);
	}

	/**
	 * Converts a target scale into a rate, e.g. current 2 and target 3 gives rate 1.5, which
	 * zoomIn then clamps.
	 */
	public void zoomTo(float scale) {
		// Divide by previous to get rate and then zoom in
		float previous = mBackgroundView.getScale();
		zoomIn(scale / previous);
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		float previous = mBackgroundView.getScale();
		zoomIn(scale / previous, centerX, centerY);
	}

	/**
	 * Rate from the current displayed width, e.g. 1000 shown and 1500 wanted gives rate 1.5;
	 * subject to the same clamp.
	 */
	public void zoomToWidth(final float newWidth) {
		float rate = newWidth / getAbsoluteWidth();
		zoomIn(rate);
	}

	public void zoomToHeight(final float newHeight) {
		float rate = newHeight / getAbsoluteHeight();
		zoomIn(rate);
	}

	public float getScale() {
		return mBackgroundView == null ? 1.0f : mBackgroundView.getScale();
	}

	public float getAbsoluteWidth() {
		return mBackgroundView.getAbsoluteWidth();
	}

	public float getAbsoluteHeight() {
		return mBackgroundView.getAbsoluteHeight();
	}

	/*
	 * Translate from the current position
	 */
	@Override
	public void translate(float tx, float ty) {
		// Each positional call runs with the background temporarily at scale 1, then restores the
		// scale, repositions the tiles and notifies the listener.
		disableZoom();
		mBackgroundView.translate(tx, ty);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	@Override
	public void translateX(float tx) {
		disableZoom();
		mBackgroundView.translateX(tx);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	@Override
	public void translateY(float ty) {
		disableZoom();
		mBackgroundView.translateY(ty);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	public void setRelativeTranslate(float tx, float ty) {
		disableZoom();
		mBackgroundView.setRelativeTranslate(tx, ty);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	public void setAbsoluteTranslate(float tx, float ty) {
		disableZoom();
		mBackgroundView.setAbsoluteTranslate(tx, ty);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	/**
	 * On the first nested call, saves the scale and zooms the background back to 1 (e.g. scale 2
	 * gives zoomIn(0.5)), keeping its top-left corner fixed, so translation values are read and
	 * written without zoom.
	 */
	protected void disableZoom() {
		mDisabledZoomStack++;
		if (mDisabledZoomStack == 1) {
			mDisabledZoomValue = mBackgroundView.getScale();
			mBackgroundView.zoomIn(1.0f / mDisabledZoomValue);
		}
	}

	/**
	 * Only the outermost call reapplies the saved scale, again about the top-left corner; calls
	 * must pair with disableZoom or the depth count drifts.
	 */
	protected void enableZoom() {
		if (mDisabledZoomStack == 1) {
			mBackgroundView.zoomIn(mDisabledZoomValue);
		}
		mDisabledZoomStack--;
	}

	public void setAbsoluteX(float x) {
		disableZoom();
		mBackgroundView.setAbsoluteX(x);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	public void setAbsoluteY(float y) {
		disableZoom();
		mBackgroundView.setAbsoluteY(y);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	public void setRelativeX(float x) {
		disableZoom();
		mBackgroundView.setRelativeX(x);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	public void setRelativeY(float y) {
		disableZoom();
		mBackgroundView.setRelativeY(y);
		enableZoom();
		updateTiles();
		mListener.onPositionUpdated(this);
	}

	/**
	 * Below the tile zoom threshold, or before tiles are loaded, the tile views keep their last
	 * matrices.
	 */
	protected void updateTiles() {
		if (tilesEnabled()) {
			for (TileView t : mTileViews) {
				t.updateFromBackground();
			}
		}
	}

	public int getBaseWidth() {
		return (int) mWidth;
	}

	public int getBaseHeight() {
		return (int) mHeight;
	}

	public int getXCount() {
		return mXCount;
	}

	public int getYCount() {
		return mYCount;
	}

	/**
	 * Minimum scale is the fitted size; maximum lets the image grow to 1.8 times the full width,
	 * e.g. mWidth 4000 shown at 1000 gives 4 * 1.8 = 7.2. Called once per transition of the
	 * background to ready.
	 */
	protected void onBackgroundReady() {
		mMinScale = 1.0f;
		mMaxScale = mWidth / getAbsoluteWidth() * 1.8f;
		
		fadeIn();
	}

	/*
	 * Interface ITouchListener
	 */
	@Override
	public void onFlipLeft(View view, MotionEvent event) {
	}

	@Override
	public void onFlipRight(View view, MotionEvent event) {
	}

	@Override
	public void onFlipUp(View view, MotionEvent event) {
	}

	@Override
	public void onFlipDown(View view, MotionEvent event) {
	}

	@Override
	public void onTouchDown(View view, MotionEvent event) {
	}

	@Override
	public void onTouchUp(View view, MotionEvent event) {
		// Snaps the scale to a limit when within 10% of it, e.g. min 1 and scale 1.05 zooms to 1;
		// max 7.2 and scale 6.8 (> 7.2 / 1.1 = 6.55) zooms to 7.2, both about the view centre.
		final float scale = getScale();
		if (scale > mMinScale && scale < mMinScale * 1.1f) {
			zoomTo(mMinScale, getWidth() / 2, getHeight() / 2);
		} else if (scale < mMaxScale && scale > mMaxScale / 1.1f) {
			zoomTo(mMaxScale, getWidth() / 2, getHeight() / 2);
		}

		fixPosition();

		// Uses the scale read before any snap; a changed scale drops all cached tile bitmaps
		// before new ones are requested at the new size.
		if (tilesEnabled()) {
			if (scale != mLastScale) {
				mTilesLoader.resetCache();
				mLastScale = scale;
			}
			updateTilesLoader();
		}
	}

	public void updateTilesLoader() {
		if (mTilesLoader != null) {
			mTilesLoader.update();
		}
	}

	public void updateLastScale() {
		mLastScale = getScale();
	}

	/**
	 * Exact float comparison against the scale stored by onTouchUp or updateLastScale.
	 */
	public boolean tilesLoadedForCurrentScale() {
		return mLastScale == getScale();
	}

	@Override
	public void onLongPress(View view, MotionEvent event) {
	}

	@Override
	public void onDoubleTap(View view, MotionEvent event) {
	}

	@Override
	public void onSingleTapConfirmed(View view, MotionEvent event) {
	}

	/**
	 * Moves the background by the correction from getIllegalPositionDiff, through translate, so
	 * tiles and listener are updated as well.
	 */
	public void fixPosition() {
		FloatPoint move = getIllegalPositionDiff();
		translate(move.x, move.y);
	}

	protected FloatPoint getIllegalPositionDiff() {

		float dx = 0;
		float dy = 0;

		float left = mBackgroundView.getAbsoluteX();
		float top = mBackgroundView.getAbsoluteY();

		float width = mBackgroundView.getAbsoluteWidth();
		float height = mBackgroundView.getAbsoluteHeight();

		float bx = mBackgroundView.getBaseX();
		float by = mBackgroundView.getBaseY();

		float bw = mBackgroundView.getBaseWidth();
		float bh = mBackgroundView.getBaseHeight();

		// Pulls the image back when its top edge is below the fitted top, or its bottom edge is
		// above the fitted bottom, e.g. base top 100 and top 130 gives dy = -30. dx is returned
		// unchanged as 0.
		if (top > by) {
			dy -= top - by;
		} else if (top + height < by + bh) {
			dy += by + bh - top - height;
		}

		return new FloatPoint(dx, dy);
	}

	
	/**
	 * Read with zoom disabled, so the value is the background's own translation at scale 1.
	 */
	public float getRelativeX() {
		disableZoom();
		float x = mBackgroundView.getRelativeX();
		enableZoom();
		return x;
	}
	
	public float getRelativeY() {
		disableZoom();
		float y = mBackgroundView.getRelativeY();
		enableZoom();
		return y;
	}
	
	public float getAbsoluteX() {
		return mBackgroundView.getAbsoluteX();
	}

	public float getAbsoluteY() {
		return mBackgroundView.getAbsoluteY();
	}
	
	/**
	 * Stops loading and empties the tile cache first, then blanks every tile and the background,
	 * and hides the view with alpha 0.
	 */
	public synchronized void clear() {
		if (mTilesLoader != null) {
			mTilesLoader.clear();
		}
		if (mTileViews != null) {
			for (TileView t : mTileViews) {
				t.setImageBitmapResetBase(null, false);
			}
		}
		mBackgroundView.setImageBitmapResetBase(null, false);
		setAlpha(0);
	}
	
	/**
	 * A grid cell view whose bitmap is stretched to its tile size and placed by its index,
	 * following the background's scale and position.
	 */
	public class TileView extends TiledViewElement {
		private int mTileWidth;
		private int mTileHeight;
		private int mIndex;
		
		public TileView(Context context, int index) {
			super(context);
			
			mIndex = index;

			MLLog.d(TAG, "new TileView(" + mIndex + ")");
		}
		
		public void updateSizeFromLoader() {
			// Requires loadTiles to have set the image list; the tile size is the size of the
			// image at this index, and the position code sums these sizes.
			mTileWidth = mTilesLoader.mTiles.getImageAt(mIndex).getWidth();
			mTileHeight = mTilesLoader.mTiles.getImageAt(mIndex).getHeight();
		}

		public int getTileWidth() {
			return mTileWidth;
		}
		
		public int getTileHeight() {
			return mTileHeight;
		}
		
		/**
		 * The supplementary matrix gets the background's scale and absolute offset, while the base
		 * matrix holds the tile's fixed place in the grid; nothing changes until the background is
		 * ready.
		 */
		public void updateFromBackground() {
			if (mBackgroundView.mReady) {
				
				float origW = TiledView.this.mBackgroundView.getAbsoluteWidth();
				float origH = TiledView.this.mBackgroundView.getAbsoluteHeight();

				float scale = TiledView.this.mBackgroundView.getScale();
				
				float absx = mBackgroundView.getAbsoluteX();
				float absy = mBackgroundView.getAbsoluteY();

				mSuppMatrix.reset();
				mSuppMatrix.postScale(scale, scale);
				mSuppMatrix.postTranslate(absx, absy);
				
				setImageMatrix(getImageViewMatrix());
			}
		}
		
		@Override
		public float getAbsoluteX() {
			// Get absolute position for the background, there is an implicit
			// relation between the background and the tiles
			TiledView.this.disableZoom();
			float xAbs = TiledView.this.mBackgroundView.getAbsoluteX();
			TiledView.this.enableZoom();

			// Column index, then the offset in full-image units: the widths of preceding tiles
			// minus half a unit for each, e.g. column 2 with widths 256 and 256 gives -1 + 512 =
			// 511, scaled by displayed width / mWidth and added to the background x at scale 1.
			int xIndex = mIndex % TiledView.this.mXCount;
			float position  = -xIndex * 0.5f;
			for (int i = 0; i < xIndex; i++) {
				position += mTileViews[i].mTileWidth;
			}
			
			float left = xAbs + position * TiledView.this.mBackgroundView.getAbsoluteWidth() / mWidth;
			
			return left; 
		}
		
		@Override
		public float getAbsoluteY() {
			
			TiledView.this.disableZoom();
			float yAbs = TiledView.this.mBackgroundView.getAbsoluteY();
			TiledView.this.enableZoom();
			
			// Get absolute position for the background, there is an implicit
			// relation between the background and the tiles
			int yIndex = (int) Math.floor(mIndex / TiledView.this.mXCount);
			// Same rule down the column, using the heights of tiles in the first column of each
			// preceding row, e.g. xCount 4 and index 6 is row 1.
			float position  = -yIndex  * 0.5f;
			for (int i = 0; i < yIndex; i++) {
				position += mTileViews[i * TiledView.this.mXCount].mTileHeight;
			}

			float top = yAbs + position * TiledView.this.mBackgroundView.getAbsoluteHeight() / mHeight;
			
			return top; 
		}
		
		public float getAbsoluteWidth() {
			// Tile share of the displayed background, truncated, e.g. background 2000 wide, tile
			// 512, mWidth 4000 gives 256.
			return (int) (mBackgroundView.getAbsoluteWidth() * mTileWidth / mWidth);
		}
		
		public float getAbsoluteHeight() {
			return (int) (mBackgroundView.getAbsoluteHeight() * mTileHeight / mHeight);
		}
		
		/*
		 * The position of the tile is a function of the base matrix (thus of the xCount, yCount
		 * and the position in the xCount, yCount array)
		 * 
		 * @see com.evdarix.old.graphics.ImageViewTouchBase#getProperBaseMatrix(com.evdarix.old.graphics.RotateBitmap, android.graphics.Matrix)
		 */
		@Override
		protected void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
			
			// Net effect of the steps below: the bitmap scales by tileWidth * baseWidth / (mWidth
			// * w), which is the tile's share of the background base width, and the grid offset in
			// full-image units is multiplied by baseWidth / mWidth; heights likewise.
			float w = bitmap.getWidth();
			float h = bitmap.getHeight();

			matrix.reset();
			
			matrix.postConcat(bitmap.getRotateMatrix());
			matrix.postScale(mTileWidth / w,  mTileHeight / h);
			
			MLLog.d(TAG, "mIndex = " + mIndex);
			
			// Translation from position in array
			int xIndex, yIndex;
			float dx = 0;
			float dy = 0;
			xIndex = mIndex % mTiledView.mXCount;
			
			// Center of image not base line & middle
			float position = -xIndex  * 0.5f;
			for (int i = 0; i < xIndex; i++) {
				position += mTileViews[i].mTileWidth;
			}
			
			dx = position;
			
			yIndex = (int) Math.floor(mIndex / mTiledView.mXCount);
			position  = -yIndex  * 0.5f;
			for (int i = 0; i < yIndex; i++) {
				position += mTileViews[i * mTiledView.mXCount].mTileHeight;
			}

			dy = position;
			
			matrix.postTranslate(dx, dy);
			
			matrix.postScale(w / mTileWidth, h / mTileHeight);
			matrix.postScale(mTileWidth / mWidth, mTileHeight / mHeight);
			matrix.postScale(mTiledView.mBackgroundView.getBaseWidth() / w, mTiledView.mBackgroundView.getBaseHeight() / h);
		}
		
		@Override
		public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean reset) {
			// A new bitmap rebuilds the base matrix, so the background transform is reapplied
			// straight after to keep the tile aligned.
			super.setImageRotateBitmapResetBase(bitmap, reset);
			updateFromBackground();
		}
		
	}
	
	public abstract class TiledViewElement extends ImageViewTouchBase {
		
		public TiledViewElement(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Drawing errors are ignored
			try {
				super.onDraw(canvas);
			} catch(final Exception ex) {
				// Nothing to draw for this frame
			}
		}
		
		@Override
		protected Matrix getImageViewMatrix() {
			// The display matrix is base followed by supplementary; rounding the translation to
			// whole pixels is written back into the supplementary matrix, so every call, including
			// the position getters, also moves the view by up to half a pixel, e.g. 10.4 becomes
			// 10.
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);

			float[] values = new float[9];
			mDisplayMatrix.getValues(values);
			
			// Round translate values to ensure we are not rendering the image somewhere between pixels
			float dx = Math.round(values[2]) - values[2];
			float dy = Math.round(values[5]) - values[5];
			mSuppMatrix.postTranslate(dx, dy);
		      
		    mDisplayMatrix.set(mBaseMatrix);
		    mDisplayMatrix.postConcat(mSuppMatrix);

			return mDisplayMatrix;
		}
		
		@Override
		public void zoomIn(float rate) {
			// Scales, then moves back by how far the top-left corner moved, so the corner stays
			// where it was; disableZoom and enableZoom rely on this.
			float x, y;
			x = getAbsoluteX();
			y = getAbsoluteY();
			mSuppMatrix.postScale(rate, rate);
			setImageMatrix(getImageViewMatrix());
			
			// Need to re-adjust the left top of the image to be equal.
			float x1, y1;
			x1 = getAbsoluteX();
			y1 = getAbsoluteY();
			mSuppMatrix.postTranslate(x - x1, y - y1);
			setImageMatrix(getImageViewMatrix());
		}
		
		public void zoomIn(final float rate, final float centerX, final float centerY) {
			// Scale about a view point; the top-left corner moves unless it is the pivot.
			mSuppMatrix.postScale(rate, rate, centerX, centerY);
			setImageMatrix(getImageViewMatrix());
		}
		
		public void translate(float tx, float ty) {
			mSuppMatrix.postTranslate(tx, ty);
			setImageMatrix(getImageViewMatrix());
		}

		public void translateX(float tx) {
			mSuppMatrix.postTranslate(tx, 0);
			setImageMatrix(getImageViewMatrix());
		}

		public void translateY(float ty) {
			mSuppMatrix.postTranslate(0, ty);
			setImageMatrix(getImageViewMatrix());
		}
		
		public void setAbsoluteTranslate(float tx, float ty) {
			final Matrix b = mBaseMatrix;
			// Sets the supplementary translation so that base plus supplementary translation
			// equals the target, e.g. base 20, supplementary 50, target 100 gives a shift of 30
			// and supplementary 80.
			mSuppMatrix.postTranslate(tx - getValue(mSuppMatrix, Matrix.MTRANS_X)
					- getValue(b, Matrix.MTRANS_X), ty
					- getValue(mSuppMatrix, Matrix.MTRANS_Y)
					- getValue(b, Matrix.MTRANS_Y));
			setImageMatrix(getImageViewMatrix());
		}
		
		public void setAbsoluteX(float x) {
			final Matrix b = mBaseMatrix;
			mSuppMatrix.postTranslate(x - getValue(mSuppMatrix, Matrix.MTRANS_X)
					- getValue(b, Matrix.MTRANS_X), 0);
			setImageMatrix(getImageViewMatrix());
		}
		
		public void setAbsoluteY(float y) {
			final Matrix b = mBaseMatrix;
			mSuppMatrix.postTranslate(0, y
					- getValue(mSuppMatrix, Matrix.MTRANS_Y)
					- getValue(b, Matrix.MTRANS_Y));
			setImageMatrix(getImageViewMatrix());
		}

		public void setRelativeTranslate(final float tx, final float ty) {
			// Sets the supplementary translation itself to the given values, ignoring the base
			// offset.
			mSuppMatrix.postTranslate(tx - getValue(mSuppMatrix, Matrix.MTRANS_X),
					ty - getValue(mSuppMatrix, Matrix.MTRANS_Y));
			setImageMatrix(getImageViewMatrix());
		}
			
		public void setRelativeX(float x) {
			mSuppMatrix.postTranslate(x - getValue(mSuppMatrix, Matrix.MTRANS_X), 0);
			setImageMatrix(getImageViewMatrix());
		}
		
		public void setRelativeY(float y) {
			mSuppMatrix.postTranslate(0, y - getValue(mSuppMatrix, Matrix.MTRANS_Y));
			setImageMatrix(getImageViewMatrix());
		}
			
		////////////////////////////////////////////////////
		// Getters
		////////////////////////////////////////////////////
		
		public float getRelativeX() {
			return getValue(mSuppMatrix, Matrix.MTRANS_X);
		}

		public float getRelativeY() {
			return getValue(mSuppMatrix, Matrix.MTRANS_Y);
		}

		public float getAbsoluteX() {
			// Screen position and size come from the rounded display matrix, so they include base
			// fit, zoom and pan.
			return getValue(getImageViewMatrix(), Matrix.MTRANS_X);
		}

		public float getAbsoluteY() {
			return getValue(getImageViewMatrix(), Matrix.MTRANS_Y);
		}

		public float getAbsoluteWidth() {
			return getValue(getImageViewMatrix(), Matrix.MSCALE_X) * mBitmapDisplayed.getWidth();
		}
		
		public float getAbsoluteHeight() {
			return getValue(getImageViewMatrix(), Matrix.MSCALE_Y) * mBitmapDisplayed.getHeight();
		}

		public float getBaseWidth() {
			return getValue(mBaseMatrix, Matrix.MSCALE_X) * mBitmapDisplayed.getWidth();
		}
		
		public float getBaseHeight() {
			return getValue(mBaseMatrix, Matrix.MSCALE_Y) * mBitmapDisplayed.getHeight();
		}
		
		public float getBaseScaleX() {
			return getValue(mBaseMatrix, Matrix.MSCALE_X);
		}
		
		public float getBaseScaleY() {
			return getValue(mBaseMatrix, Matrix.MSCALE_Y);
		}
		
		public float getBaseX() {
			return getValue(mBaseMatrix, Matrix.MTRANS_X);
		}

		public float getBaseY() {
			return getValue(mBaseMatrix, Matrix.MTRANS_Y);				
		}

		public Rect getRect() {
			float x, y;
			x = getAbsoluteX();
			y = getAbsoluteY();
			// Rounded screen rectangle, used by the visibility pass; TileView's overridden
			// position and size getters apply here.
			return new Rect(Math.round(x), Math.round(y), Math.round(x+getAbsoluteWidth()), Math.round(y+getAbsoluteHeight()));
		}
		
		//////////////////////////////////////////////////////////////
		// Base Positioning
		//////////////////////////////////////////////////////////////
		
		@Override
		protected void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
			getProperBaseMatrix(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRotateMatrix(), matrix);
		}
		
		protected void getProperBaseMatrix(final float w, final float h, final Matrix rotation, final Matrix matrix) {
			
			float viewWidth = getWidth();
			float viewHeight = getHeight();
				
			// Fits the image uniformly and centres it, e.g. view 1080 x 1920 and image 4000 x 3000
			// gives min(0.27, 0.64) = 0.27, a 1080 x 810 image and a top offset of (1920 - 810) /
			// 2 = 555.
			matrix.reset();

			// Uniform scale so the bitmap fits inside the view (no distortion)
			float scale = Math.min(viewWidth / w, viewHeight / h);
			matrix.postConcat(rotation);
			matrix.postScale(scale, scale);
			
			// Center in the view
			matrix.postTranslate((viewWidth - w * scale) / 2F,
					(viewHeight - h * scale) / 2F);
		}
	}
	
	public class BackgroundView extends TiledViewElement {
		
		private boolean mReady = false;
		
		public BackgroundView(Context context) {
			super(context);
		}
		
		public boolean hasBitmap() {
			return mBitmapDisplayed.getBitmap() != null;
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Ready becomes true on the first layout with a bitmap; the listener is told before
			// the outer view sets zoom limits and fades in. A layout without a bitmap clears the
			// flag, so the next bitmap triggers this again.
			if (mBitmapDisplayed.getBitmap() != null) {
				MLLog.i(TAG, "bg.onLayout()");
			}
			
			if (mBitmapDisplayed.getBitmap() != null) {
				if (!mReady) {
					mReady = true;
					mListener.onBackgroundReady(mTiledView);
					onBackgroundReady();
				}
			} else {
				mReady = false;
			}
		}
		
		@Override
		public void clear() {
			mReady = false;
			super.clear();
		}

		// The background is no longer ready once its bitmap is removed
		
		@Override
		public void setImageBitmap(Bitmap bitmap) {
			// Clearing the bitmap marks the view not ready so the next bitmap fires
			// onBackgroundReady again.
			if (bitmap == null) {
				mReady = false;
			}
			super.setImageBitmap(bitmap);
		}
		
		@Override
		public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
			if (bitmap == null) {
				mReady = false;
			}
			super.setImageBitmapResetBase(bitmap, resetSupp);
		}
		
		@Override
		public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
			super.setImageRotateBitmapResetBase(bitmap, resetSupp);
			if (bitmap.getBitmap() == null) {
				mReady = false;
			}
		}
		
		////////////////////////////////////////////////////////////////////////
		// Fake the sizes from the tiled view dimensions when no bitmap is loaded
		////////////////////////////////////////////////////////////////////////
		
		@Override
		public float getAbsoluteHeight() {
			// With no bitmap, the size is that of an mWidth x mHeight image fitted into the view,
			// times the current scale, so tiles can be laid out before the background image
			// arrives.
			if (mBitmapDisplayed.getBitmap() != null) {
				return super.getAbsoluteHeight();
			} else {
				Matrix imageSizeMatrix = new Matrix();
				getProperBaseMatrix(mWidth, mHeight, new Matrix(), imageSizeMatrix);
				float[] matrixValues = new float[9];
				imageSizeMatrix.getValues(matrixValues);
				return mHeight * matrixValues[Matrix.MSCALE_Y] * getScale();
			}
		}

		@Override
		public float getAbsoluteWidth() {
			if (mBitmapDisplayed.getBitmap() != null) {
				return super.getAbsoluteWidth();
			} else {
				Matrix imageSizeMatrix = new Matrix();
				getProperBaseMatrix(mWidth, mHeight, new Matrix(), imageSizeMatrix);
				float[] matrixValues = new float[9];
				imageSizeMatrix.getValues(matrixValues);
				return mWidth * matrixValues[Matrix.MSCALE_X] * getScale();
			}
		}
		
		@Override
		public float getBaseWidth() {
			if (mBitmapDisplayed.getBitmap() != null) {
				// Same fitted size as the absolute getters, without the current zoom.
				return getValue(mBaseMatrix, Matrix.MSCALE_X) * mBitmapDisplayed.getWidth();
			} else {
				Matrix imageSizeMatrix = new Matrix();
				getProperBaseMatrix(mWidth, mHeight, new Matrix(), imageSizeMatrix);
				float[] matrixValues = new float[9];
				imageSizeMatrix.getValues(matrixValues);
				return mWidth * matrixValues[Matrix.MSCALE_X];
			}
		}
		
		@Override
		public float getBaseHeight() {
			if (mBitmapDisplayed.getBitmap() != null) {
				return getValue(mBaseMatrix, Matrix.MSCALE_Y) * mBitmapDisplayed.getHeight();
			} else {
				Matrix imageSizeMatrix = new Matrix();
				getProperBaseMatrix(mWidth, mHeight, new Matrix(), imageSizeMatrix);
				float[] matrixValues = new float[9];
				imageSizeMatrix.getValues(matrixValues);
				return mHeight * matrixValues[Matrix.MSCALE_Y];
			}
		}
	}
	
	/**
	 * Default no-op listener, so listener calls need no null check.
	 */
	public static class BaseTiledViewListener implements ITiledViewListener {

		@Override
		public void onPositionUpdated(TiledView source) {}

		@Override
		public void onScaleUpdated(TiledView source) {}

		@Override
		public void onBackgroundReady(TiledView source) {}
		
	}
	
	/**
	 * Loads images into tiles and manages visibility of tiles
	 *
	 */
	public class TilesLoader {
		
		/**
		 * Tile images, set by loadTiles and closed by clear; tilesEnabled is false while this is
		 * null.
		 */
		private IImageList mTiles;
		/**
		 * Holds one slot per tile index and is set as each tile's recycler.
		 */
		private BitmapCache mTileCache;
		private ImageGetter mGetter;
		private int mCurrentPosition;
		private ImageGetter.BaseGetterHandler mHandler = new ImageGetter.BaseGetterHandler();
		
		public TilesLoader() { }
		
		public void loadTiles(IImageList tiles) {
			// Needs init to have created exactly xCount * yCount tiles. Sizes every tile from its
			// image, then runs a first visibility pass and load.
			mTiles = tiles;
			assert(tiles.getCount() == getTileCount());
			
			int len = mXCount * mYCount;
			mTileCache = new BitmapCache(len);

			MLLog.i(TAG, "loadTiles len=" + len);		
			
			// Image getter to load images in background
			mGetter = new ImageGetter(getContext().getContentResolver());
			
			// Tile sizes come from the loaded images, bitmaps are recycled through the cache
			for (int i = 0; i < len; i++) {
				mTileViews[i].updateSizeFromLoader();
				mTileViews[i].setRecycler(mTileCache);
			}
			
			update();
		}
		
		public synchronized void resetCache() {
			// Resets the currently cached images
			if (mTileCache != null) {
				if (mTileViews != null) {
					int len = mTileViews.length;
					for (int i = 0; i < len; i++) {
						// Every tile is blanked before the cache is cleared, so no tile keeps
						// showing a bitmap dropped from the cache.
						mTileViews[i].setImageRotateBitmapResetBase(new RotateBitmap(null, 0), false);
					}
				}

				mTileCache.clear();
			}
		}
		
		public synchronized void update() {
			if (mTiles != null) {
				
				// Compute tiles by visibility
				int[] index = getTilesIndexByVisibility();
				
				// number of pixels
				int len = mTileViews.length;
				int w = (int) mBackgroundView.getAbsoluteWidth();
				// Divisor from how much smaller the displayed width is than the full width,
				// clamped to 1..2, e.g. mWidth 4000 shown at 1500 gives 2, at 3000 gives 1, at
				// 5000 gives 0 then 1.
				int divisor = (int) Math.floor(mWidth / w);
				divisor = divisor < 1 ? 1 : divisor > 2 ? 2 : divisor;
				
				// Update thumbnail limits and load first image
				for (int i = 0; i < len; i++) {
					// Thumbnail pixel limit per tile, e.g. 512 x 512 with divisor 2 gives 131072;
					// the division is integer before ceil.
					int limit = (int) Math.ceil(mTileViews[i].getTileWidth() * mTileViews[i].getTileHeight() / divisor);
					((UriImage) mTiles.getImageAt(i)).setThumbnailNumPixels(limit);
				}

				// With nothing on screen the cache is emptied instead of loading.
				if (index.length > 0) {
					setTile(index[0]);
				} else {
					resetCache();
				}
			}
		}
		
		private void setTile(int pos) {
			mCurrentPosition = pos;
			
			// Set and fill cached bitmaps into tiles
			int len = mTileViews.length;
			// Cached bitmaps go back into visible tiles; cached bitmaps of tiles now off screen
			// are removed from their views and from the cache.
			for (int i = 0; i < len; i++) {
				Bitmap bitmap = mTileCache.getBitmap(i);
				if (bitmap != null && mTilesVisible[i]) {
					IImage img = mTiles.getImageAt(i);
					mTileViews[i].setImageRotateBitmapResetBase(new RotateBitmap(bitmap, img.getDegreesRotated()), false);
				} else if (bitmap != null) {
					mTileViews[i].setImageRotateBitmapResetBase(new RotateBitmap(null, 0), false);
					mTileCache.clear(bitmap);
				}
			}
			
			if (mGetter != null) {
				// Callback for the getter: thumbnails only, only for visible tiles while tiles are
				// enabled, in the order given by the visibility offsets.
				ImageGetter.BaseImageGetterCallback callback = new ImageGetter.BaseImageGetterCallback() {

					@Override
					public boolean wantsThumbnail(int pos, int offset) {
						return tilesEnabled() && mTilesVisible[pos + offset];
					}

					@Override
					public boolean wantsFullImage(int pos, int offset) {
						// Tiles only use thumbnails
						return false;
					}

					@Override
					public int fullImageSizeToUse(int pos, int offset) {
						return 2048;
					}

					@Override
					public void imageLoaded(int pos, int offset,
							RotateBitmap bmp, boolean isThumb) {
						MLLog.i(TAG, "TILE LOADED ? " + (pos + offset));
						int index = pos + offset;
						int len = mTileViews.length;
						if (index == 0 || (index < len && index >= 0)) {
							// Invisible tile, do not show it ...
							if (!mTilesVisible[pos + offset]) {
								bmp.recycle();
							} else {
								// Only thumbnails are cached, under the tile index pos + offset; a
								// tile that went off screen while loading gets its bitmap recycled
								// instead.
								if (isThumb) {
									mTileCache.put(pos + offset, bmp.getBitmap());
								}
								
								mTileViews[index].setImageRotateBitmapResetBase(bmp, false);
							}
						} else {
							bmp.recycle();
						}
					}

					@Override
					public void completed() {
						
					}

					@Override
					public int[] loadOrder() {
						// Offsets relative to pos, e.g. tiles by visibility 5, 4, 6 give 0, -1, 1.
						return mTilesLoadAdjacent;
					}
				};
				
				// Trigger load of image for this position!
				synchronized (mGetter) {
					MLLog.i(TAG, "mGetter.setPosition(" + pos + ", ... )");
					// Replaces whatever the getter was loading with this position.
					mGetter.setPosition(pos, callback, mTiles, mHandler);
				}
			}	
		}
		
		public void clear() {
			MLLog.d(TAG, "TileLoader.clear()");
			
			// mGetter is nulled before cancelling, so a later setTile skips starting a new load;
			// pending handler callbacks are dropped before the cache is reset and the image list
			// closed.
			if (mGetter != null) {
				ImageGetter getter = mGetter;
				mGetter = null;
				getter.cancelCurrent();
				getter.stop();
			}
			
			if (mHandler != null) {
				mHandler.removeAllGetterCallbacks();
			}
			
			resetCache();
			if (mTiles != null) {
				mTiles.close();
				mTiles = null;
			}
		}
	}
	
	protected class TileVisibilityComparator implements Comparator<TileVisibility> {
		@Override
		public int compare(TileVisibility object1, TileVisibility object2) {
			
			// Larger visible area sorts first; equal areas fall back to ascending index, so the
			// order is stable across calls.
			int delta = -1; 
			Rect rect1 = object1.getRect(), rect2 = object2.getRect();
			
			int index1 = object1.getIndex(), index2 = object2.getIndex();
			
			// Area of the intersection rectangle, computed as int and widened to float.
			float area1 = (rect1.right - rect1.left) * (rect1.bottom - rect1.top);
			float area2 = (rect2.right - rect2.left) * (rect2.bottom - rect2.top);
			
			if (area1 > area2) {
				delta = -1;
			} else if (area1 < area2) {
				delta = 1;
			} else {
				// Same size, order by index
				if (index1 < index2) {
					delta = -1;
				} else if (index1 > index2) {
					delta = 1;
				} else {
					delta = 0;
				}
			}
			
			return delta;
		}
	}
	
	protected class TileVisibility {
		private Rect mRect;
		private int mIndex;
		
		public TileVisibility(Rect rect, int index) {
			mRect = rect;
			mIndex = index;
		}
		
		public Rect getRect() {
			return mRect;
		}
		
		public int getIndex() {
			return mIndex;
		}
	}
	
	public int[] getTilesIndexByVisibility() {
		int len = getTileCount();
		Rect[] rects = getTileRects();
		Rect container = getContainerRect();

		ArrayList<TileVisibility> tiles = new ArrayList<TileVisibility>();
		
		int i;
		
		// Loop through array of rects and compute intersection with container.
		// when they intersect, the visibility is defined by the surface intersected
		for (i = 0; i < len; i++) {
			// A tile is visible when its screen rectangle intersects the view bounds; its weight
			// is the intersected rectangle.
			if (Rect.intersects(container, rects[i])) {
			    Rect intersection = new Rect(container);
			    intersection.intersect(rects[i]);
			    tiles.add(new TileVisibility(intersection, i));
				
				mTilesVisible[i] = true;
			} else {
				mTilesVisible[i] = false;
			}
		}
		
		TileVisibilityComparator comparator = new TileVisibilityComparator();
		Collections.sort(tiles, comparator);
		
		int[] indexes = new int[tiles.size()];
		int pos = 0;
		for (TileVisibility tile: tiles) {
			indexes[pos++] = tile.getIndex();
		}
		
		
		len = indexes.length;
		mTilesByVisibility = indexes;
		mTilesLoadAdjacent = new int[len];
		// With no visible tile both arrays are empty and indexes[0] is never read.
		for (i = 0; i < len; i++) {
			mTilesLoadAdjacent[i] = mTilesByVisibility[i] - indexes[0];
		}
		
		return indexes;
	}
	
	protected Rect[] getTileRects() {
		int len = getTileCount();
		
		Rect[] rects = new Rect[len];
		for (int i = 0; i < len; i++) {
			// Tile rectangles in view coordinates, index-aligned with mTileViews.
			rects[i] = mTileViews[i].getRect();
		}
		
		return rects;
	}
	
	/**
	 * Uses this view's own bounds as the visible area, in the view's coordinates like the tile rects.
	 */
	protected Rect getContainerRect() {
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		return r;
	}
	
	public boolean tilesEnabled(boolean requireMinZoom) {
		// True when loadTiles has set an image list and, if requested, the background scale is
		// strictly above mMinZoomForTiles (1.5).
		return (mTilesLoader != null &&	mTilesLoader.mTiles != null && (!requireMinZoom || mBackgroundView.getScale() > mMinZoomForTiles));
	}
	
	public boolean tilesEnabled() {
		return tilesEnabled(true);
	}
	
	public int getTileCount() {
		return mXCount * mYCount;
	}
	
	public float getMinZoomForTiles() {
		return mMinZoomForTiles;
	}
	
	public TilesLoader getTilesLoader() {
		return mTilesLoader;
	}
	
	public BackgroundView getBackgroundView() {
		return mBackgroundView;
	}
	
	// Fade In / Fade Out
	public class BaseTweenListener implements ITweenListener {

		@Override
		public void onStart(float value) { }

		@Override
		public void onUpdate(float value) { }

		@Override
		public void onFinish(float value) { }

		@Override
		public void onInterrupted(float value) { }
		
	}
	
	public void fadeTo(int alpha) {
		final int duration = 250;
		fadeTo(alpha, duration);
	}
	
	public void fadeIn() {
		final int duration = 250;
		fadeIn(duration);
	}
	
	public void fadeOut() {
		final int duration = 250;
		fadeOut(duration);
	}
	
	public void fadeIn(int duration) {
		int alpha = 255;
		fadeTo(alpha, duration);
	}
	
	public void fadeOut(int duration) {
		int alpha = 0;
		fadeTo(alpha, duration);
	}
	
	/**
	 * A running tween is stopped first, so the new fade starts from the background's current alpha
	 * rather than jumping.
	 */
	public void fadeTo(int alpha, int duration) {
		if (mCurrentAlphaTween != null && mCurrentAlphaTween.isRunning()) {
			Tweener.stop(mCurrentAlphaTween);
		}
		
		mCurrentAlphaTween = Tweener.start(mBackgroundView.getAlpha(), alpha, duration, mAlphaInterpolator, mAlphaTweenListener);
	}
	
	/**
	 * Alpha on the 0..255 integer scale, applied to the background only; tiles keep their own
	 * alpha.
	 */
	public void setAlpha(int alpha) {
		mBackgroundView.setAlpha(alpha);
	}
	
	/**
	 * Reports the background's alpha, the start value used by fadeTo.
	 */
	@Override
	public float getAlpha() {
		return mBackgroundView.getAlpha();
	}
	
	public class AlphaTweenListener extends BaseTweenListener {

		@Override
		public void onUpdate(float value) { 
			// Tween values are truncated to int before being applied.
			mBackgroundView.setAlpha((int)value);
		}

		@Override
		public void onFinish(float value) { 
			mBackgroundView.setAlpha((int)value);
		}
	}
}

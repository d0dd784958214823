package com.evdarix.api.view.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evdarix.api.util.asset.AssetReader;
import com.evdarix.plugin.core.ActivityBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Extends the ImageView so we can :<br/>
 * <ul>
 * <li>do resampling</li>
 * <li>translate/zoom on the loaded image</li>
 * <li>control the image size on screen through a box size</li>
 * </ul>
 *
 */
public class ImageViewBase extends ImageView {
    /** The context. */
    private Context mContext;

    /** The image object encapsulated by this view. */
    protected ImageBase mImage;

    /** The current bitmap. */
    protected Bitmap mBitmap;

    /** The width and height of the "box" where the image is drawn. */
    protected int mBoxWidth = 0, mBoxHeight = 0;

    /**
     * Set to true when the Image is "resampled" instead of drawn to the display
     * via a scaled matrix.
     */
    protected boolean mResampleFromSize;

    /** Set to true to scale the Bitmap, set to false to draw the Bitmap at its native dimensions. */
    protected boolean mScaleToFit = true;

    /** The matrix applied to the image to scale it. */
    protected Matrix mMatrix = new Matrix();

    /** Other matrix applied after mMatrix. */
    protected Matrix mSuppMatrix = null;

    /** Paddings. */
    protected int mPaddingLeft = 0, mPaddingTop = 0, mPaddingRight = 0,
            mPaddingBottom = 0;

    /** The last ratio used for resampling if mResampleFromSize is set to true. */
    protected int mCurrentRatioForResampling = -1;

    /** Use this to prevent auto update of the image. You will have to call manually getImage().update(). */
    protected boolean mAutoUpdate = true;

    /** Tag. */
    private static final String TAG = "MLKit";

    /** Runnable executed once on the next layout. **/
    private Runnable mOnLayoutRunnable = null;
    private Handler mHandler;

    public ImageViewBase(Context context) {
        super(context);

        mContext = context;
        setScaleType(ScaleType.MATRIX);

        mImage = new ImageBase(this);

        // The Handler is bound to the thread running the constructor; all bitmap changes are
        // posted to it.
        mHandler = new Handler();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Set the auto update parameter.<br/>
     * If set to true (default), the bitmap is updated each time the matrix is
     * computed (box size, padding or supplementary matrix change). Those events
     * can be very numerous and it could eventually cause serious performance
     * issues. If you think so, then set this value to false, and you will have
     * to update the image manually whenever you need to.
     *
     * @param autoUpdate autoupdate flag
     */
    public void setAutoUpdate(boolean autoUpdate) {
        mAutoUpdate = autoUpdate;
    }

    /** @return The image encapsulated by this view. */
    public ImageBase getImage() {
        return mImage;
    }

    /**
     * Set the width and height of the box where the image is drawn. The values
     * are rounded to the nearest pixel.
     *
     * @param w The width of the View, in pixels
     * @param h The height of the View, in pixels
     */
    public void setBoxSize(float w, float h) {
        // Rounded to the nearest pixel, so 99.5 becomes 100.
        setBoxSize(Math.round(w), Math.round(h));
    }

    /**
     * Set the width and height of the box where the image is drawn, then
     * recompute the matrix.
     *
     * @param w The width of the View, in pixels
     * @param h The height of the View, in pixels
     */
    public void setBoxSize(int w, int h) {
        mBoxWidth = w;
        mBoxHeight = h;

        computeMatrix();
    }

    /** @return Get the resampled image width, the width of the image drawing area */
    public int getResampledWidth() {
        return mBoxWidth;
    }

    /** @return Get the resampled image height, the height of the image drawing area */
    public int getResampledHeight() {
        return mBoxHeight;
    }

    /** Set to true to keep the image ratio when scaling it into the box. */
    protected boolean mKeepImageRatio = true;

    /** Type of image gravity. */
    private int mImageGravity = Gravity.CENTER;

    /**
     * Force the view to keep the image ratio or simply use the view dimensions.
     * When enabled, the image will be smaller and gravity will be taken in
     * account when drawn. Default to true.
     *
     * @param bKeepRatio true to keep ratio
     */
    public void setKeepImageRatio(boolean bKeepRatio) {
        mKeepImageRatio = bKeepRatio;
    }

    /**
     * Where to place the bitmap horizontally in the box. Gravity.LEFT and
     * Gravity.RIGHT are handled, any other value centers the bitmap.
     *
     * @param gravity The gravity value, as defined in Android
     */
    public void setImageGravity(int gravity) {
        mImageGravity = gravity;
    }

    /**
     * Get the handler associated with this view. You can then use the handler
     * to post runnable on the UI thread.
     *
     * @return The Handle
     */
    public Handler getHandler() {
        return mHandler;
    }

    /** Clear the image: remove the bitmap and set the "none" definition to that image. */
    public void clear() {
        getImage().setDefinition("none");
        // Goes through the posted path, so the bitmap is removed asynchronously.
        setImageBitmap(null);
    }

    /** @return An input stream from a local path or an asset */
    protected InputStream getInputStream(String url) throws IOException {
        InputStream in = null;

        // The "asset:" prefix is 6 characters long, so substring(6) keeps only the asset path;
        // this branch also requires the context to be an ActivityBase.
        if (url.startsWith("asset:")) {
            in = AssetReader.getInputStream((ActivityBase) getContext(),
                    url.substring(6));

        } else {
            in = new FileInputStream(new File(url));
        }

        return in;
    }

    /** Compute the matrix. */
    protected void computeMatrix() {
        computeMatrix(false);
    }

    /**
     * Compute the matrix mMatrix. This is done by fitting the image according to
     * the view dimensions and gravity, then applying the supplementary matrix.
     * If you only want to get the matrix, then use this method with only a
     * retrieving purpose.
     *
     * @param bOnlyRetrieve true to only retrieve the matrix
     * @return The matrix, null if there is no bitmap
     */
    protected Matrix computeMatrix(boolean bOnlyRetrieve) {
        Matrix m = null;

        if (mBitmap != null) {
            int bmWidth = mBitmap.getWidth(), bmHeight = mBitmap.getHeight();
            float bWidth = mBoxWidth - mPaddingLeft - mPaddingRight;
            float bHeight = mBoxHeight - mPaddingTop - mPaddingBottom;
            float zoomX = 0.0f, zoomY = 0.0f;

            // Reset first: every call rebuilds the matrix from scratch, so repeated calls do not
            // stack scales and translations.
            mMatrix.reset();

            zoomX = bWidth / bmWidth;
            zoomY = bHeight / bmHeight;

            if (mKeepImageRatio) {
                // With the ratio kept, both axes take the smaller factor so the whole bitmap fits
                // inside the box.
                zoomX = Math.min(zoomX, zoomY);
                zoomY = Math.min(zoomX, zoomY);
            }

            mMatrix.postScale(zoomX, zoomY);

            // gravity
            if (mImageGravity == Gravity.LEFT) {
                // Left gravity adds no horizontal shift; the bitmap is still centered vertically.
                mMatrix.postTranslate(0, (bHeight - bmHeight * zoomY) / 2);

            } else if (mImageGravity == Gravity.RIGHT) {
                mMatrix.postTranslate(bWidth - bmWidth * zoomX,
                        (bHeight - bmHeight * zoomY) / 2);

            } else { // center and all the rest
                mMatrix.postTranslate((bWidth - bmWidth * zoomX) / 2,
                        (bHeight - bmHeight * zoomY) / 2);
            }

            // Work on a copy so the supplementary matrix is never folded into mMatrix, which keeps
            // only the fit-and-gravity transform.
            m = new Matrix(mMatrix);

            if (mSuppMatrix != null) {
                m.postConcat(mSuppMatrix);
            }

            // When only retrieving, the view matrix is left as it is and no update is started.
            if (!bOnlyRetrieve) {
                setImageMatrix(m);

                // With auto update on, every box, padding or supplementary matrix change may
                // reload the bitmap.
                if (mAutoUpdate) {
                    updateBitmap();
                }

            }
        }

        return m;
    }

    /**
     * @param scaleToFit The scaleToFit flag
     */
    public void setScaleToFit(boolean scaleToFit) {
        mScaleToFit = scaleToFit;
    }

    /** @return The scaleToFit parameter */
    public boolean getScaleToFit() {
        return mScaleToFit;
    }

    /**
     * @param imageWidth The source image width
     * @param imageHeight The source image height
     * @return The expected bitmap width for the current drawing area, the given
     * width if scaleToFit is disabled, -1 if the values are not correct
     */
    public int getExpectedBitmapWidth(int imageWidth, int imageHeight) {

            if (!mScaleToFit) {
                return imageWidth;
            }

            // A source dimension of -1 means the size is not known, so no expected size can be
            // derived.
            if (imageWidth == -1 || imageHeight == -1) {
                return -1;
            }

            // scale to fit
            DisplayMetrics metrics = new DisplayMetrics();
            // The context must be an Activity here, otherwise this cast throws; the screen density
            // is read from its default display.
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            /* Scale the displayed size by the screen density (at least 1) */
            float imgDisplayWidth = getDisplayedImageWidth(imageWidth, imageHeight)
                    * Math.max(1.0f, metrics.density);

            int prefMaxWidth = Math.round(imgDisplayWidth);
            int prefMaxHeight = Math.round(getDisplayedImageHeight(imageWidth,
                    imageHeight) * Math.max(1.0f, metrics.density));

            // The reduction factor is the whole number of times the source fits over the preferred
            // size, never below 1, so the bitmap is only shrunk, never enlarged. Example: a
            // 2000x1000 source shown at 400x200 on a density 2 screen gives a preferred 800x400,
            // min(0.4, 0.4) = 0.4, 1 / 0.4 = 2.5, floor 2, so 2000 / 2 = 1000.
            int ratio = (int) Math.floor(1.0f
                    / Math.min((float) (prefMaxWidth) / (float) imageWidth,
                    (float) prefMaxHeight / (float) imageHeight));
            if (ratio < 1) {
                ratio = 1;
            }

            return imageWidth / ratio;
        }

    /**
     * @param imageWidth The source image width
     * @param imageHeight The source image height
     * @return The expected bitmap height for the current drawing area, the given
     * height if scaleToFit is disabled, -1 if the values are not correct
     */
    public int getExpectedBitmapHeight(int imageWidth, int imageHeight) {
            if (!mScaleToFit) {
                return imageHeight;
            }

            if (imageWidth == -1 || imageHeight == -1) {
                return -1;
            }

            // scale to fit
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            /* Scale the displayed size by the screen density (at least 1) */
            int prefMaxWidth = Math.round(getDisplayedImageWidth(imageWidth,
                    imageHeight) * Math.max(1.0f, metrics.density));

            float imgDisplayHeight = getDisplayedImageHeight(imageWidth, imageHeight)
                    * Math.max(1.0f, metrics.density);

            int prefMaxHeight = Math.round(imgDisplayHeight);

            // Same factor as in getExpectedBitmapWidth, so both expected dimensions are divided by
            // the same whole number.
            int ratio = (int) Math.floor(1.0f
                    / Math.min((float) (prefMaxWidth) / (float) imageWidth,
                    (float) prefMaxHeight / (float) imageHeight));
            if (ratio < 1) {
                ratio = 1;
            }

            return imageHeight / ratio;
        }

    /**
     * Update the bitmap. Unless forced, the update only happens when there is
     * no bitmap or its size differs from the expected bitmap size.
     *
     * @param bForce Force the update by calling the doUpdateBitmap() method
     */
    public void updateBitmap(boolean bForce) {
        if (bForce) {
            doUpdateBitmap();
        } else {
            // Don't force the bitmap update: only update when the size doesn't match
            if (mBitmap == null
                    || (mBitmap.getWidth() != getExpectedBitmapWidth(
                    getImage().getSourceWidth(),
                    getImage().getSourceHeight()) || mBitmap.getHeight() != getExpectedBitmapHeight(
                    getImage().getSourceWidth(),
                    getImage().getSourceHeight()))) {
                doUpdateBitmap();
            }

        }
    }

    /** Update the bitmap if needed. */
    public void updateBitmap() {
        updateBitmap(false);
    }

    /**
     * Update the Image, directly or through its Image Manager if it has one.
     */
    protected void doUpdateBitmap() {
        // get the image manager
        ImageManager manager = getManager();
        // Without a manager the image updates synchronously on the calling thread; with one, the
        // update is queued as a task.
        if (manager == null) {
            // update here
            getImage().update(true);

        } else {
            // update later
            manager.addTask(new Runnable() {
                public void run() {
                    getImage().update(true);
                }
            });
        }
    }

    /**
     * @return The associated Image Manager running the Image of this ImageView
     */
    public ImageManager getManager() {
        ImageManager manager = null;

        // Linear search over every registered manager; the first one whose image list contains
        // this image wins.
        for (ImageManager im : ImageManager.sManagers) {
            if (im.getImages().indexOf(mImage) != -1) {
                manager = im;
                break;
            }
        }

        return manager;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The paddings are passed to the View and also kept here for the matrix and displayed size
        // calculations.
        super.setPadding(left, top, right, bottom);

        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;

        computeMatrix();
    }

    /** @return The supplementary matrix */
    public Matrix getSuppMatrix() {
        // Returns a copy, so changing it does not affect the view.
        return new Matrix(mSuppMatrix);
    }

    /** Set the supplementary matrix. */
    public void setSuppMatrix(Matrix matrix) {
        // The given matrix is stored as is, not copied: later changes to it only take effect on
        // the next matrix computation.
        mSuppMatrix = matrix;
        computeMatrix();
    }

    /**
     * @return The x coordinate where the bitmap is displayed, relative to the
     * box area, when centered horizontally.
     */
    public int getDisplayedImageX() {
        // Assumes centered gravity and ignores paddings.
        return (mBoxWidth - getDisplayedImageWidth()) / 2;
    }

    /**
     * @return The y coordinate where the bitmap is displayed, relative to the
     * box area, when centered vertically.
     */
    public int getDisplayedImageY() {
        return (mBoxHeight - getDisplayedImageHeight()) / 2;
    }

    /**
     * @return The width of the current bitmap once fitted into the box
     * (without paddings), keeping its ratio.
     */
    public int getDisplayedImageWidth() {
        return getOneDisplayedImageDimension(0);
    }

    /**
     * @return The height of the current bitmap once fitted into the box
     * (without paddings), keeping its ratio.
     */
    public int getDisplayedImageHeight() {
        return getOneDisplayedImageDimension(1);
    }

    /**
     * Same as getDisplayedImageWidth, but you pass the width and height of the
     * bitmap you want to display. Those values are used instead of the current
     * bitmap ones. This is used to predict the displayed size of a bitmap
     * without having it loaded.
     *
     * @param imageWidth The image width
     * @param imageHeight The image height
     * @return The displayed width of such an image
     */
    public int getDisplayedImageWidth(int imageWidth, int imageHeight) {
        return getOneDisplayedImageDimension(0, imageWidth, imageHeight);
    }

    /**
     * Same as getDisplayedImageHeight, but you pass the width and height of the
     * bitmap you want to display. Those values are used instead of the current
     * bitmap ones. This is used to predict the displayed size of a bitmap
     * without having it loaded.
     *
     * @param imageWidth The image width
     * @param imageHeight The image height
     * @return The displayed height of such an image
     */
    public int getDisplayedImageHeight(int imageWidth, int imageHeight) {
        return getOneDisplayedImageDimension(1, imageWidth, imageHeight);
    }

    /**
     * @return The left padding of the drawing area when the Bitmap is
     * displayed centered in the box.
     */
    public int getDisplayedImagePaddingLeft() {
        // Left padding plus half the free horizontal space. Example: box 500, paddings 10 and 10,
        // displayed width 400 gives 10 + (480 - 400) / 2 = 50.
        return mPaddingLeft
                + (mBoxWidth - mPaddingLeft - mPaddingRight - getDisplayedImageWidth())
                / 2;
    }

    public int getDisplayedImagePaddingTop() {
        return mPaddingTop
                + (mBoxHeight - mPaddingTop - mPaddingBottom - getDisplayedImageHeight())
                / 2;
    }

    public int getDisplayedImagePaddingRight() {
        return mPaddingRight
                + (mBoxWidth - mPaddingLeft - mPaddingRight - getDisplayedImageWidth())
                / 2;
    }

    public int getDisplayedImagePaddingBottom() {
        return mPaddingBottom
                + (mBoxHeight - mPaddingTop - mPaddingBottom - getDisplayedImageHeight())
                / 2;
    }

    public void fadeIn() {
        fadeIn(250);
    }

    public void fadeIn(int millis) {
        fadeIn(millis, 0);
    }

    public void fadeIn(int millis, int offset) {
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(millis);
        // No fill after, so once the fade-in ends the view draws normally again.
        a.setFillAfter(false);

        // The start offset is only set when positive.
        if (offset > 0) {
            a.setStartOffset(offset);
        }

        startAnimation(a);
    }

    public void fadeOut() {
        fadeOut(250);
    }

    public void fadeOut(int millis) {
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(millis);
        // Fill after keeps the view transparent once the fade-out ends, although its visibility is
        // unchanged.
        a.setFillAfter(true);
        startAnimation(a);
    }

    /**
     * @param dimension 0 for the width, 1 for the height
     * @return The width or height of the current bitmap once fitted into the
     * box, keeping its ratio.
     */
    private int getOneDisplayedImageDimension(int dimension) {
        return getOneDisplayedImageDimension(dimension, -1, -1);
    }

    private int getOneDisplayedImageDimension(int dimension, int imageWidth, int imageHeight) {
        float w, h;
        // Preview mode is used when both source dimensions are given; with no bitmap and no sizes,
        // a 1x1 image is assumed, so the result is the smaller of the box width and height.
        if (mBitmap == null || dimension >= 2
                || (imageWidth != -1 && imageHeight != -1)) // preview mode
        {
            if (imageWidth != -1 && imageHeight != -1) {
                w = imageWidth;
                h = imageHeight;
            } else {
                w = 1;
                h = 1;
            }

        } else {
            w = mBitmap.getWidth();
            h = mBitmap.getHeight();
        }

        // all the rest of the code performs a zoom on the box
        // as the zoom or scaletofit is not controled here,
        // we don't want these values to influence
        float bWidth = mBoxWidth - mPaddingLeft - mPaddingRight;
        float bHeight = mBoxHeight - mPaddingTop - mPaddingBottom;
        float zoomX = bWidth / w;
        float zoomY = bHeight / h;

        // The ratio is always kept here, whatever mKeepImageRatio says, and the result is
        // truncated to an int.
        float zoom = Math.min(zoomX, zoomY);

        // even dimension: width, otherwise height
        return (int) (dimension % 2 == 0 ? w * zoom : h * zoom);
    }

    /**
     * Indicates if this ImageView is "resampling" the Bitmap from its box size.
     *
     * @param resample True to resample
     */
    public void setResampleFromBoxSize(boolean resample) {
        mResampleFromSize = resample;
    }

    public class ImageBase extends Image {
        public ImageBase(ImageViewBase imageView) {
            // The image is built with the outer view's context.
            super(ImageViewBase.this.mContext, imageView);
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // The bitmap is applied later, on the thread whose looper the Handler was created with, so
        // mBitmap still holds the old bitmap when this call returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bitmap, mHandler);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // execute what we need to
        if (mOnLayoutRunnable != null) {
            // The field is cleared before running, so the runnable runs once and may itself
            // schedule another one.
            Runnable runnable = mOnLayoutRunnable;
            mOnLayoutRunnable = null;
            runnable.run();
        }
    }

    /**
     * Set the bitmap and recycle the previous one each time a new bitmap object is set to this ImageView object.
     */
    protected void setImageBitmap(final Bitmap bitmap, Handler handler) {
        // The previous bitmap is recycled once replaced by another, so nothing else may keep
        // drawing it after this call; the same bitmap set again stays.
        super.setImageBitmap(bitmap);

        boolean first = mBitmap == null;
        if (!first && mBitmap != bitmap) {
            mBitmap.recycle();
        }

        mBitmap = bitmap;
        // The matrix is computed only after mBitmap is set, since it needs the new bitmap
        // dimensions; with auto update this can start another update when the size does not match
        // the expected one.
        computeMatrix();

        // A null bitmap still resets the stored bitmap, but onBitmapLoaded is only called for a
        // non-null one.
        if (mBitmap != null) {
            onBitmapLoaded(first);
        }
    }

    /**
     * Called every time a new non-null bitmap is set. You may override this method to make custom initialization operations when the first bitmap
     * is loaded.
     *
     * @param firstTime True if there was no bitmap before
     */
    protected void onBitmapLoaded(boolean firstTime) {

    }

    /**
     * @return The wrapped bitmap. Null if there isn't any
     */
    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is always the box size, ignoring the measure specs; it is 0x0 until
        // setBoxSize is called.
        setMeasuredDimension(mBoxWidth, mBoxHeight);
    }

}

package com.evdarix.plugin.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdarix.api.util.asset.AssetReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from files or assets for the owning plugin, which supplies the context and
 * receives "error" events.
 */
public class BitmapUtils {

	private ImageLoaderPlugin mOwner;

	public BitmapUtils (ImageLoaderPlugin owner) {
		mOwner = owner;
	}

	/**
	 * Decodes at the image's own size, using fresh default options.
	 */
	public Bitmap makeBitmap (String path, boolean highQuality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		return this.makeBitmap(path, options, -1, -1, highQuality);
	}

	/**
	 * Build a bitmap from 'path', scaled to the preferred size when one is given
	 * @param path file path, or "asset:" followed by an asset path
	 * @param options decoding options
	 * @param prefWidth preferred output width
	 * @param prefHeight preferred output height
	 * @param highQuality decode in ARGB_8888 instead of RGB_565 when supported
	 * @return a bitmap, or null on failure
	 */
	public Bitmap makeBitmap (String path, BitmapFactory.Options options, int prefWidth, int prefHeight, boolean highQuality) {

		Bitmap oldBitmap, newBitmap;

		try {
			InputStream is;
			boolean bitmapResample = false;

			// Get image size
			options.inJustDecodeBounds = true;
			// RGB_565 takes 2 bytes per pixel and ARGB_8888 takes 4. RGB_565 is forced below
			// Android 3 or when high quality is not requested.
			if (getOwner().getContext().isLowerThanAndroid3() || !highQuality) options.inPreferredConfig = Bitmap.Config.RGB_565;
			else options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			is = getInputStream(path);
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in. The stream
			// is consumed, so the full decode reopens it.
			newBitmap = BitmapFactory.decodeStream(is, null,  options);
			try { is.close(); } catch (Throwable e) {}

			// Compute output size
			bitmapResample = (prefWidth > 0) || (prefHeight > 0);
			// A non-positive preferred side falls back to the decoded side, and the aspect ratio
			// is not kept. For example, prefWidth 200 on an 800x600 image gives 200x600.
			if (prefWidth <= 0) prefWidth = options.outWidth;
			if (prefHeight <= 0) prefHeight = options.outHeight;
			// Non-positive bounds mean the header could not be decoded, so return null before a
			// full decode.
			if (prefWidth <= 0 || prefHeight <= 0) return null;
			options.inJustDecodeBounds = false;
			
			// Try to load bitmap
			try {
				is = getInputStream(path);
				newBitmap = BitmapFactory.decodeStream(is, null,  options);
				try { is.close(); } catch (Throwable e) {}
			} catch (OutOfMemoryError e) {
				getOwner().emit("error", e);
				// One retry after a collection. A second OutOfMemoryError reaches the outer
				// handler and yields null.
				System.gc();
				is = getInputStream(path);
				newBitmap = BitmapFactory.decodeStream(is, null,  options);
				try { is.close(); } catch (Throwable e2) {}
			}
			
			// Override bitmap size
			if (bitmapResample) {
				oldBitmap = newBitmap;
				newBitmap = Bitmap.createScaledBitmap(oldBitmap, prefWidth, prefHeight, true);
				// createScaledBitmap may return the same object when the size already matches.
				// Recycling it then would destroy the result.
				if (oldBitmap != newBitmap) oldBitmap.recycle();
			}

		} catch (IOException e) {
			getOwner().emit("error", e);
			newBitmap = null;
		} catch (OutOfMemoryError e) {
			getOwner().emit("error", e);
			newBitmap = null;
		}

		return newBitmap;

	}

	private InputStream getInputStream (String path) throws FileNotFoundException {
		InputStream is;
		// The "asset:" prefix is 6 characters long and is stripped before the path goes to
		// AssetReader.
		if (path.startsWith("asset:")) is = AssetReader.getInputStream(getOwner().getContext(), path.substring(6));
		else is = new FileInputStream(new File(path));
		return is;
	}

	public ImageLoaderPlugin getOwner () {
		return mOwner;
	}

}

/*
 * Reads files bundled in the app's assets through the Context's AssetManager. getInputStream opens
 * an asset, and on any failure it logs the error and returns null. The other methods build on it
 * to return the asset as text or as a decoded Bitmap, to copy it to a file path, or to test
 * whether it exists.
 */
package com.evdarix.api.util.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.api.util.string.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
	
	protected static final String TAG = "MLKit";
	
    /**
     * StringUtil receives the stream as is, which is null when the asset cannot be opened.
     */
    public static String getString(Context ctx, String path) {
    	return StringUtil.convertStreamToString(getInputStream(ctx, path));
    }
    
    public static Bitmap getBitmap(Context ctx, String path) {
    	
    	Bitmap bmp = null;
    	
    	try {
    		bmp = BitmapFactory.decodeStream(getInputStream(ctx, path));
    	}
    	catch(OutOfMemoryError ex) {
    		// On OutOfMemoryError, a garbage collection runs and the asset is decoded once more
    		// from a fresh stream; a second OutOfMemoryError is swallowed and bmp stays null.
    		System.gc();
    		try {
    			bmp = BitmapFactory.decodeStream(getInputStream(ctx, path));
    		}
    		catch(OutOfMemoryError ex2) {
    			
    		}
    	}
    	
    	return bmp;
    }
    
    public static InputStream getInputStream(Context ctx, String path) {
    	
    	InputStream stream = null;
    	
        try {
            // Any exception here, such as a missing asset, is logged with its stack trace, and
            // null is returned instead of an exception.
            stream = ctx.getAssets().open(path);
        }
        catch(Exception ex) {
        	Log.e(TAG, ExceptionFormatter.getStackTrace(ex));
        }
        
        return stream;
    }
    
    public static void readAndSaveToPath(Context ctx, String path, String dest) throws IOException {
        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        InputStream is = getInputStream(ctx, path);
        // An asset that cannot be opened is an error and writes no file.
        if (is == null) {
            throw new FileNotFoundException("asset " + path);
        }
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(new File(dest));
            // Copies in chunks of up to 1024 bytes, writing only the bytes each read filled.
            while((bufferLength = is.read(buffer)) > 0) {
                fout.write(buffer, 0, bufferLength);
            }
        } finally {
            // Both streams are closed, after an error too.
            is.close();
            if (fout != null) {
                fout.close();
            }
        }
    }
    
    public static boolean exists(Context ctx, String path) {
        try {
        	// The descriptor is opened only as a probe and is closed at once; any Throwable counts
        	// as absent.
        	ctx.getAssets().openFd(path).close();
        	return true;
        }
        catch(Throwable ex) {
        	return false;
        }
    }

}

/*
 * Reads image dimensions with BitmapFactory's bounds-only decoding, so no pixels are allocated.
 * getRemoteImageSize fetches an http(s) URL and decodes its bounds. getImageSize handles file
 * paths and "asset:" paths. It first lets an ActivityBase map an http(s) URL to a local path, and
 * it caches file sizes by path while the file's lastModified stays unchanged. Both methods return
 * null on failure or when the input is not usable.
 */
package com.evdarix.api.util.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.evdarix.api.util.asset.AssetReader;
import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.plugin.core.ActivityBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtil {

	private static final String TAG = "MLKit";

	/**
	 * Caches the decoded sizes of local files by path, and sTimes holds each file's lastModified
	 * when its size was read.
	 */
	private static Hashtable<String, Rect> sSizes = new Hashtable<String, Rect>();
	private static Hashtable<String, Long> sTimes = new Hashtable<String, Long>();

	public static Rect getRemoteImageSize(Context ctx, String url) {

		if(url.startsWith("http://") || url.startsWith("https://")) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);

				HttpResponse response = httpclient.execute(httpget);

				// A status outside 200–299 is thrown, then caught below, so it is logged and null
				// is returned.
				if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
					throw new IOException("HTTP bad response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());

				InputStream is = response.getEntity().getContent();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				try {
					is.close();
				} catch (Throwable ex) {
					// do nothing
				}

				// BitmapFactory sets outWidth to -1 when the bounds cannot be decoded, and that
				// value lands in the Rect.
				return new Rect(0, 0, options.outWidth, options.outHeight);
			}
			catch(Throwable ex) {
				Log.e(TAG, ExceptionFormatter.getStackTrace(ex));
			}
		}

		return null;
	}
	
	public static Rect getImageSize(Context ctx, String path){
		
		if(path == null)
      return null;

		BitmapFactory.Options opt = new BitmapFactory.Options();

		try {

      if(path.startsWith("http://") || path.startsWith("https://")) {
        Log.e("MLStandaloneApp", "GET IMAGE SIZE " + path);
        if(ctx instanceof ActivityBase)
        {
          // The first non-null answer from the event's handlers replaces path; if none answers,
          // path is still a URL and the next check returns null.
          Object[] results = ((ActivityBase)ctx).emit("get_image_path_from_url", path);
          for(Object res : results) {
            if(res != null) {
              path = (String)res;
              break;
            }
          }
        }
        Log.e("MLStandaloneApp", "CONVERTED -> " + path);
      }
			if(path.startsWith("http://") || path.startsWith("https://")) {
				return null;
			}

			// Asset paths skip the cache. A file path is served from the cache only while its
			// modification time equals the one stored when it was measured.
			if (!path.startsWith("asset:")) {
				File file = new File(path);
				if (sSizes.containsKey(path) && sTimes.get(path).equals(file.lastModified())) {
					return sSizes.get(path);
				}
			}

			opt.inJustDecodeBounds = true;
			InputStream stream = null;
			if(path.startsWith("asset:"))
				stream = AssetReader.getInputStream(ctx, path.substring(6));
			else
				stream = new FileInputStream(path);
			BitmapFactory.decodeStream(stream, null, opt);
			try {
				stream.close();
			} catch (Throwable ex) {
				// do nothing
			}
			Rect size = new Rect(0, 0, opt.outWidth, opt.outHeight);
			sSizes.put(path, size);
			// Asset entries are stored as well, but the lookup above never reads them.
			sTimes.put(path, new File(path).lastModified());

			return size;

		}
		catch(Throwable ex) {
			// Every failure returns null; only NullPointerExceptions are logged.
			if(ex instanceof NullPointerException)
				Log.e(TAG, "getImageSize(" + path + ") " + ExceptionFormatter.getStackTrace(ex));
			return null;
		}
	}
}

/*
 * Streams data into "<path>.tmp" and renames that file to the target path once at least the
 * expected number of bytes has arrived. The URL overloads all lead to the seven-argument method,
 * which opens either a cached copy or an HTTP GET. That GET carries a Range header when a partial
 * .tmp file exists. The method then hands the stream to the stream-based download, rejects an
 * empty result, fills the cache and retries recursively on any failure. The optional
 * IDownloadInterface is tested with instanceof for its listener role (progress) and its stopper
 * role (cancellation).
 */
package com.evdarix.api.network;

import android.os.Environment;
import android.util.Log;

import com.evdarix.api.hash.MD5;
import com.evdarix.api.util.file.FileUtil;
import com.evdarix.api.util.format.ExceptionFormatter;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.ActivityDestroyedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	private static final String TAG = "MLKit";

	public static void download(InputStream pInputStream, long pLength, String pLocalPath) throws IOException {
		download(null, pInputStream, pLength, pLocalPath, null);
	}

	public static void download(ActivityBase pContext, InputStream pInputStream, long pLength, String pLocalPath) throws IOException {
		download(pContext, pInputStream, pLength, pLocalPath, null);
	}

	public static void download(InputStream pInputStream, long pLength, String pLocalPath, IDownloadInterface pDownloaderInterface) throws IOException {
		download(null, pInputStream, pLength, pLocalPath, pDownloaderInterface);
	}

	public static void download(ActivityBase pContext, InputStream pInputStream, long pLength, String pLocalPath, IDownloadInterface pDownloaderInterface) throws IOException {
		download(pContext, pInputStream, pLength, pLocalPath, pDownloaderInterface, false);
	}

	/**
	 * RandomAccessFile lets a resumed download append. When pAllowResume is true and a .tmp file
	 * exists, writing starts at its current length and total counts those bytes. For example, 4000
	 * bytes already on disk and a pLength of 10000 give a first progress call of (4000, 10000).
	 */
	public static void download(ActivityBase pContext, InputStream pInputStream, long pLength, String pLocalPath, IDownloadInterface pDownloaderInterface, boolean pAllowResume) throws IOException {
		File file = new File(pLocalPath);
		File fTemp = new File(pLocalPath + ".tmp");
 
		// If we don't want to append to the temporary file and it exists, we delete it
		if (!pAllowResume && fTemp.exists()) {
			fTemp.delete();
		}
		// The parent directory is cut at the last '/', so this assumes '/' is the path separator.
		String temporaryDirectory = fTemp.getAbsolutePath().substring(0, fTemp.getAbsolutePath().lastIndexOf("/"));
		new File(temporaryDirectory).mkdirs();
		RandomAccessFile fileOutputStream = new RandomAccessFile(fTemp.getAbsolutePath(), "rw");
		
		long downloadStart = System.currentTimeMillis();
		long total = 0;
		
		if (fTemp.exists()) {
			total = fTemp.length();
		}
		if (total > 0) {
			fileOutputStream.seek(total);
		}
		byte data[] = new byte[1024];
		int count;

		// On déclenche un premier progress (status 0%)
		if (pDownloaderInterface != null && pDownloaderInterface instanceof IDownloadListener) {
			((IDownloadListener)pDownloaderInterface).onDownloadProgress(total, pLength);
		}

		while (true) {
			// On lit là où en est le téléchargement
			count = pInputStream.read(data);
			
			// Stopped reading, exiting loop
			if (count == -1) {
				break;
			}

			// If something we should stop has happened, we stop controlled
			if (pContext != null && pContext.isDestroyed()) {
				fileOutputStream.close();
				throw new ActivityDestroyedException();
			}
			if (pDownloaderInterface != null && pDownloaderInterface instanceof IDownloadStopper && ((IDownloadStopper)pDownloaderInterface).shouldStopDownload()) {
				fileOutputStream.close();
				throw new IOException("Download stopped by IDownloadStopper interface.");
			}

			// On ajoute la lecture au downloaded
			fileOutputStream.write(data, 0, count);
			total += count;

			// On notifie les observers qu'un progrès a été fait dans le téléchargement
			if (pDownloaderInterface != null && pDownloaderInterface instanceof IDownloadListener) {
				((IDownloadListener)pDownloaderInterface).onDownloadProgress(total, pLength);
			}
		}
		// A failure while closing the input is ignored, so the output is still closed and the
		// length check below still runs.
		try {
			pInputStream.close();
		} catch (Throwable t) {
		}
		// On ferme le flux
		fileOutputStream.close();

		// Completion is judged only by the byte count. When pLength is 0 (no length header was
		// found), any end of stream counts as complete. A short download leaves only the .tmp
		// file.
		if (total >= pLength) {
			fTemp.renameTo(file);
			Log.d(TAG, "downloaded and saved as " + pLocalPath + " in " + (System.currentTimeMillis() - downloadStart) + " ms");
		} else {
			Log.e(TAG, "download interrupted after " + (System.currentTimeMillis() - downloadStart) + " ms");
		}
	}

	/**
	 * Fonction permettant de télécharger
	 * @param pUrl : L'URL source du fichier que l'on souhaite télécharger
	 * @param pLocalPath : Le chemin local de destination
	 * @throws IOException 
	 */
	public static void download(String pUrl, String pLocalPath) throws IOException {
		download(null, pUrl, pLocalPath, null);
	}

	public static void download(ActivityBase pContext, String pUrl, String pLocalPath) throws IOException {
		download(pContext, pUrl, pLocalPath, null);
	}

	public static void download(String pUrl, String pLocalPath, IDownloadInterface pDownloaderInterface) throws IOException {
		download(null, pUrl, pLocalPath, pDownloaderInterface, 3);
	}

	public static void download(ActivityBase pContext, String pUrl, String pLocalPath, IDownloadInterface pDownloaderInterface) throws IOException {
		download(pContext, pUrl, pLocalPath, pDownloaderInterface, 3);
	}

	public static void download(String pUrl, String pLocalPath, IDownloadInterface pDownloaderInterface, int pRemainingRetryTimes) throws IOException {
		download(null, pUrl, pLocalPath, pDownloaderInterface, pRemainingRetryTimes);
	}

	public static void download(ActivityBase pContext, String pUrl, String pLocalPath, IDownloadInterface pDownloaderInterface, int pRemainingRetryTimes) throws IOException {
		download(pContext, pUrl, pLocalPath, pDownloaderInterface, pRemainingRetryTimes, false, false);
	}

	/**
	 * pRemainingRetryTimes counts the total number of attempts. With 3, attempts run with 3, 2 and
	 * 1, and a failure on the last attempt is rethrown, with any non-IOException wrapped as an
	 * IOException that keeps only the message. A value of 1 or less allows a single attempt.
	 */
	public static void download(ActivityBase pContext, String pUrl, String pLocalPath, IDownloadInterface pDownloaderInterface, int pRemainingRetryTimes, boolean pAllowResume, boolean pAllowCache) throws IOException {
		File fileCache = new File(sourceToCachePath(pUrl));
		int remainingAfterThis = pRemainingRetryTimes - 1;
		try {
			File fTemp = new File(pLocalPath + ".tmp");

			// If we don't want to append to the temporary file and it exists, we delete it
			if (!pAllowResume && fTemp.exists()) {
				fTemp.delete();
			}
			long total = 0;
			if (fTemp.exists()) {
				total = fTemp.length();
			}
			new File(fTemp.getParent()).mkdirs();
			long fileSize = 0;
			Log.d(TAG, "downloading " + pUrl);
			InputStream input = null;
			// A cache hit skips the network entirely, and the expected size becomes the length of
			// the cache file.
			if (pAllowCache && fileCache.exists()) {
				fileSize = fileCache.length();
				input = new FileInputStream(fileCache);
			} else {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(pUrl);
				// This asks the server for the bytes after those already on disk. For example, a
				// 4000-byte .tmp file sends "bytes=4000-".
				if (total > 0) {
					get.addHeader("Range", "bytes=" + (total) + "-");
				}
				HttpResponse response = client.execute(get);

				// Only 2xx statuses pass, which includes 206 Partial Content for a ranged request.
				if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
					throw new IOException("HTTP bad response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
				}
				fileSize = getLength(response);
				input = response.getEntity().getContent();
			}
			download(pContext, input, fileSize, pLocalPath, pDownloaderInterface, pAllowResume);
			File f = new File(pLocalPath);
			// File.length returns 0 for a missing file. An interrupted download that left only the
			// .tmp file therefore also ends up here and triggers a retry.
			if (f.length() == 0) {
				f.delete();
				throw new IOException("File size is zero");
			}
			// The cache is written only after a non-empty download succeeds, and only when no
			// cached copy exists yet.
			if (pAllowCache && !fileCache.exists()) {
				FileUtil.copy(f.getAbsolutePath(), fileCache.getAbsolutePath());
			}
		} catch (Throwable t) {
			if (remainingAfterThis <= 0) {
				throw (t instanceof IOException) ? (IOException) t : new IOException(t.getMessage());
			}
			Log.e(TAG, ExceptionFormatter.getStackTrace(t));
			// A retry keeps the same resume and cache flags, so with resume enabled the next
			// attempt continues from the bytes already in the .tmp file.
			download(pContext, pUrl, pLocalPath, pDownloaderInterface, remainingAfterThis, pAllowResume, pAllowCache);
		}
	}

	/**
	 * Returns a local path depending on source string
	 */
	private static String sourceToCachePath(String pSource) {
		// The cache directory is created on external storage on every call, even when caching is
		// off, and failures to create the .nomedia file are ignored.
		String cacheRoot = Environment.getExternalStorageDirectory() + "/evdaRix/.cache/files";
		File cacheDir = new File(cacheRoot);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		try {
			File noMedia = new File(cacheRoot, ".nomedia");
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
		} catch (Throwable t) {
		}
		// The file name is MD5.encode of the length, " $" and the source, followed by characters 2
		// to 11 of MD5.encode of the source alone.
		String hash = MD5.encode((pSource.length() + " $" + pSource));
		String cacheName = hash + MD5.encode(pSource).substring(2, 12);
		File cache = new File(cacheRoot, cacheName);
		return cache.getAbsolutePath();
	}

	/**
	 * Adds the same resume Range header to a POST request, based on the size of the existing .tmp
	 * file.
	 */
	public static void setRange(HttpPost requestPost, String pLocalPath) {
		File fTemp = new File(pLocalPath + ".tmp");
		long total = 0;

		if (fTemp.exists()) {
			total = fTemp.length();
		}
		if (total > 0) {
			requestPost.addHeader("Range", "bytes=" + (total) + "-");
		}
	}

	/**
	 * Content-Range takes priority, using the text after '/'. For example, "bytes 4000-9999/10000"
	 * gives 10000, which matches a total that includes the resumed bytes. Otherwise Content-Length
	 * is used, or 0 if neither header exists. Integer.valueOf throws NumberFormatException for a
	 * "*" total or for values beyond the int range, and the URL download catches this and retries.
	 */
	public static long getLength(HttpResponse pResponse) {
		long result = 0;
		Header[] headers = pResponse.getHeaders("Content-Range");

		if (headers.length > 0) {
			String value = headers[0].getValue();
			result = Integer.valueOf(value.subSequence(value.indexOf("/") + 1, value.length()).toString());
		} else {
			headers = pResponse.getHeaders("Content-Length");
			if (headers.length > 0) {
				result = Integer.valueOf(headers[0].getValue());
			} else {
				result = 0;
			}
		}
		return result;
	}
}

/*
 * Extracts a zip archive into a directory in the same shape as the tar extractor. Every overload
 * forwards to the five-argument unzip. An optional second stream over the same zip is read first,
 * only to count the entries that pass isValidName, and the listener is called only when that count
 * is non-zero. Each entry is checked by resolveEntry before anything is written, and a destroyed
 * activity stops the work between entries with ActivityDestroyedException.
 */
package com.evdarix.api.util.zip;

import android.util.Log;

import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.ActivityDestroyedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

    private static final String TAG = "MLKit";

    public static void unzip(String zipPath, String outPath) throws IOException {
        unzip(null, zipPath, outPath, null);
    }

    public static void unzip(ActivityBase activity, String zipPath, String outPath) throws IOException {
        unzip(activity, zipPath, outPath, null);
    }

    public static void unzip(String zipPath, String outPath, IUnzipListener listener) throws IOException {
        // Two separate streams are opened over one file: in is extracted, while in2 is used up by
        // the counting pass.
        InputStream in = new FileInputStream(zipPath);
        InputStream in2 = new FileInputStream(zipPath);
        unzip(null, in, outPath, listener, in2);
    }

    public static void unzip(ActivityBase activity, String zipPath, String outPath, IUnzipListener listener) throws IOException {
        InputStream in = new FileInputStream(zipPath);
        InputStream in2 = new FileInputStream(zipPath);
        unzip(activity, in, outPath, listener, in2);
    }

    public static void unzip(InputStream zip, String outPath, InputStream zip2Count) throws IOException {
        unzip(null, zip, outPath, null, zip2Count);
    }

    public static void unzip(ActivityBase activity, InputStream zip, String outPath, InputStream zip2Count) throws IOException {
        unzip(activity, zip, outPath, null, zip2Count);
    }

    public static void unzip(InputStream zip, String outPath) throws IOException {
        unzip(null, zip, outPath, null, null);
    }

    public static void unzip(ActivityBase activity, InputStream zip, String outPath) throws IOException {
        unzip(activity, zip, outPath, null, null);
    }

    public static void unzip(InputStream zip, String outPath, IUnzipListener listener) throws IOException {
        unzip(null, zip, outPath, listener, null);
    }

    public static void unzip(ActivityBase activity, InputStream zip, String outPath, IUnzipListener listener) throws IOException {
        unzip(activity, zip, outPath, listener, null);
    }

    public static void unzip(InputStream zip, String outPath, IUnzipListener listener, InputStream zip2Count) throws IOException {
        unzip(null, zip, outPath, listener, zip2Count);
    }

    public static void unzip(ActivityBase activity, InputStream zip, String outPath, IUnzipListener listener, InputStream zip2Count) throws IOException {
        makeDirectory(new File(outPath).getAbsolutePath());
        Log.d(TAG, "unzipping into " + outPath);
        int totalFiles = 0;
        ZipInputStream zin;
        if (zip2Count != null) {
            //first pass to get total number of files
            zin = new ZipInputStream(zip2Count);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (activity != null && activity.isDestroyed()) {
                    throw new ActivityDestroyedException();
                }
                if (isValidName(ze.getName())) {
                    totalFiles++;
                }
                // closeEntry skips the entry's data, so counting reads each header and walks past
                // the bytes without writing them.
                zin.closeEntry();
            }
            // Closing the ZipInputStream also closes zip2Count.
            zin.close();
        }
        zin = new ZipInputStream(zip);
        int currentFile = 1;
        // Progress reports 0/total first, then one call per valid entry, directories included; for
        // two entries that is 0/2, 1/2, 2/2.
        if (listener != null && totalFiles != 0) {
            listener.onUnzipProgress(0, totalFiles);
        }
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
            if (activity != null && activity.isDestroyed()) {
                throw new ActivityDestroyedException();
            }
            if (!isValidName(ze.getName())) {
                // Skipped entries still need closeEntry so that the next getNextEntry starts at
                // the following header.
                zin.closeEntry();
                continue;
            }
            // resolveEntry returns the joined path rather than its canonical form, so an outPath
            // such as "/sdcard/./out" keeps "/./" in it; the replace collapses this to
            // "/sdcard/out".
            String path = resolveEntry(new File(outPath), ze.getName()).getAbsolutePath().replace("/./", "/");
            // Every entry that is not a directory is written as a file.
            if (ze.isDirectory()) {
                makeDirectory(path);
            } else {
                // Makes the file's folder, which a zip without directory entries does not list.
                makeDirectory(new File(path).getParent());
                FileOutputStream fout = new FileOutputStream(new File(path));
                byte[] buffer = new byte[1024];
                int bufferLength;
                // ZipInputStream.read returns -1 at the end of the current entry's data, which
                // ends the copy for that entry only.
                while ((bufferLength = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, bufferLength);
                }
                // closeEntry moves the stream to the next entry before the output file is closed.
                zin.closeEntry();
                fout.close();
            }
            if (listener != null && totalFiles != 0) {
                listener.onUnzipProgress(currentFile, totalFiles);
            }
            currentFile++;
        }
        zin.close();
    }

    /**
     * This is the same filter used in counting, so the totals match: __MACOSX/ folders and
     * .DS_Store files are skipped.
     */
    private static boolean isValidName(String entryName) {
        if (entryName.startsWith("__MACOSX/") || entryName.endsWith(".DS_Store")) {
            return false;
        }
        return true;
    }

    private static File resolveEntry(File base, String entryName) throws IOException {
        File target = new File(base, entryName);
        // Comparing canonical paths catches ".." and symbolic links, and the separator-terminated
        // prefix keeps /data/outer from passing for the base /data/out.
        String basePath = new File(base, ".").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Creates the whole chain of missing folders and leaves an existing directory untouched.
     */
    private static void makeDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}

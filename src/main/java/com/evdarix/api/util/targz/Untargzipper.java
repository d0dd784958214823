/*
 * Extracts a gzip-compressed tar archive into a directory, optionally reporting per-entry progress
 * and stopping if a given activity is destroyed. Every overload forwards to the five-argument
 * inflate and passes null for anything omitted. Progress needs a second stream over the same
 * archive: a first pass counts the entries that pass isValidName, and the second pass extracts
 * them. Without that counting stream, totalFiles stays 0 and the listener is never called. Each
 * entry's path goes through resolveEntry so that nothing is written outside the output directory.
 */
package com.evdarix.api.util.targz;

import android.util.Log;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import com.evdarix.plugin.core.ActivityBase;
import com.evdarix.plugin.core.ActivityDestroyedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Untargzipper {

    private static final String TAG = "MLKit";

    public static void inflate(String tarGzPath, String outPath) throws IOException {
        inflate(null, tarGzPath, outPath, null);
    }

    public static void inflate(ActivityBase activity, String tarGzPath, String outPath) throws IOException {
        inflate(activity, tarGzPath, outPath, null);
    }

    public static void inflate(String tarGzPath, String outPath, IUntargzListener listener) throws IOException {
        // The file is opened twice because a stream can be read only once: in is extracted, while
        // in2 is used up by the counting pass.
        InputStream in = new FileInputStream(tarGzPath);
        InputStream in2 = new FileInputStream(tarGzPath);
        inflate(null, in, outPath, listener, in2);
    }

    public static void inflate(ActivityBase activity, String tarGzPath, String outPath, IUntargzListener listener) throws IOException {
        InputStream in = new FileInputStream(tarGzPath);
        InputStream in2 = new FileInputStream(tarGzPath);
        inflate(activity, in, outPath, listener, in2);
    }

    public static void inflate(InputStream tarGz, String outPath, InputStream tarGz2Count) throws IOException {
        inflate(null, tarGz, outPath, null, tarGz2Count);
    }

    public static void inflate(ActivityBase activity, InputStream tarGz, String outPath, InputStream tarGz2Count) throws IOException {
        inflate(activity, tarGz, outPath, null, tarGz2Count);
    }

    public static void inflate(InputStream tarGz, String outPath) throws IOException {
        inflate(null, tarGz, outPath, null, null);
    }

    public static void inflate(ActivityBase activity, InputStream tarGz, String outPath) throws IOException {
        inflate(activity, tarGz, outPath, null, null);
    }

    public static void inflate(InputStream tarGz, String outPath, IUntargzListener listener) throws IOException {
        inflate(null, tarGz, outPath, listener, null);
    }

    public static void inflate(ActivityBase activity, InputStream tarGz, String outPath, IUntargzListener listener) throws IOException {
        inflate(activity, tarGz, outPath, listener, null);
    }

    public static void inflate(InputStream tarGz, String outPath, IUntargzListener listener, InputStream tarGz2Count) throws IOException {
        inflate(null, tarGz, outPath, listener, tarGz2Count);
    }

    public static void inflate(ActivityBase activity, InputStream tarGz, String outPath, IUntargzListener listener, InputStream tarGz2Count) throws IOException {
        makeDirectory(new File(outPath).getAbsolutePath());
        Log.d(TAG, "inflating into " + outPath);
        int totalFiles = 0;
        TarArchiveInputStream tarIn;
        // Counting uses the same isValidName filter as extraction, so the last progress call
        // reports a current value equal to totalFiles.
        if (tarGz2Count != null) {
            //first pass to get total number of files
            tarIn = new TarArchiveInputStream(new GZIPInputStream(tarGz2Count));
            TarArchiveEntry te;
            while ((te = tarIn.getNextTarEntry()) != null) {
                if (activity != null && activity.isDestroyed()) {
                    throw new ActivityDestroyedException();
                }
                if (isValidName(te.getName())) {
                    totalFiles++;
                }
            }
            // Closing the tar stream also closes the gzip stream and the counting stream beneath
            // it.
            tarIn.close();
        }
        tarIn = new TarArchiveInputStream(new GZIPInputStream(tarGz));
        int currentFile = 1;
        // The listener gets (0, total) before any entry, then (1, total) through (total, total) as
        // entries finish; for three entries that is 0/3, 1/3, 2/3, 3/3.
        if (listener != null && totalFiles != 0) {
            listener.onUntargzProgress(0, totalFiles);
        }
        File outDir = new File(outPath);
        TarArchiveEntry te;
        while ((te = tarIn.getNextTarEntry()) != null) {
            // This check runs once per entry, so cancellation takes effect between entries and not
            // in the middle of copying one.
            if (activity != null && activity.isDestroyed()) {
                throw new ActivityDestroyedException();
            }
            if (!isValidName(te.getName())) {
                continue;
            }
            // resolveEntry throws IOException for an entry that would land outside outDir, and
            // that exception aborts the whole extraction.
            File entryFile = resolveEntry(outDir, te.getName());
            // Entries for which neither isDirectory nor isFile holds are not written, but they
            // still advance currentFile.
            if (te.isDirectory()) {
                entryFile.mkdirs();
            } else if (te.isFile()) {
                long length = te.getSize();
                // Makes the file's folder, which an archive without directory entries does not list.
                makeDirectory(entryFile.getParent());
                FileOutputStream fos;
                fos = new FileOutputStream(entryFile);
                // copy via buffers
                long readTotal = 0;
                int nbByteRead;
                byte[] buffer = new byte[1024];
                // Writes up to getSize() bytes, at most 1024 per chunk, as many as each read returned, and stops at the stream's end.
                while (readTotal < length) {
                    //because sometimes reading 0 byte is a problem
                    nbByteRead = Math.max(0, (int) (length - readTotal));
                    if (nbByteRead > 0) {
                        nbByteRead = Math.min(nbByteRead, buffer.length);
                        nbByteRead = tarIn.read(buffer, 0, nbByteRead);
                        if (nbByteRead == -1) {
                            break;
                        }
                        fos.write(buffer, 0, nbByteRead);
                    }
                    // Adds the count actually read, which may be less than requested, so the loop
                    // keeps reading until length bytes are copied or the stream ends.
                    readTotal += nbByteRead;
                }
                fos.close();
            }
            if (listener != null && totalFiles != 0) {
                listener.onUntargzProgress(currentFile, totalFiles);
            }
            currentFile++;
        }
        // This also closes the tarGz stream passed in.
        tarIn.close();
    }

    /**
     * Skips macOS metadata: anything under the __MACOSX/ folder and any .DS_Store file.
     */
    private static boolean isValidName(String entryName) {
        if (entryName.startsWith("__MACOSX/") || entryName.endsWith(".DS_Store")) {
            return false;
        }
        return true;
    }

    private static File resolveEntry(File base, String entryName) throws IOException {
        File target = new File(base, entryName);
        // Canonical paths resolve "..", "." and symbolic links, so the comparison sees where the
        // entry will really land. For example, base /data/out with entry "../x" gives /data/x,
        // which fails the check.
        String basePath = new File(base, ".").getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/outer from matching the base
        // /data/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * The result of mkdirs is ignored; a failure only shows up when a file output stream inside
     * the folder cannot be opened.
     */
    private static void makeDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}

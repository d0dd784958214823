package com.evdarix.api.util.file;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtil {

  private static final String TAG = "MLKit";

  public static void deleteRecursive(File path) {
    deleteRecursive(path.getAbsolutePath());
  }

  /**
   * Children are deleted before their directory because File.delete cannot remove a non-empty
   * directory. Paths that do not exist are ignored.
   */
  public static void deleteRecursive(String path) {
    File f = new File(path);
    if (f.exists()) {
      if (f.isDirectory()) {
        for (String child : f.list()) {
          deleteRecursive(new File(path, child).getAbsolutePath());
        }
      }
      f.delete();
      // This is logged whether or not delete succeeded.
      Log.v(TAG, "deleted " + f.getAbsolutePath());
    }
  }
  
  public static void copy(String input, String output) throws IOException {
    InputStream is = new FileInputStream(input);
    // "rw" creates the output if it is absent and writes from its start; an older, longer output
    // is emptied first so none of its bytes stay.
    RandomAccessFile fileOutput = new RandomAccessFile(output, "rw");
    fileOutput.setLength(0);
    byte[] buffer = new byte[1024];
    int bufferLength = 0;

    while ((bufferLength = is.read(buffer)) != -1)
        fileOutput.write(buffer, 0, bufferLength);

    fileOutput.close();
    // The output is closed first, and a failure to close the input is swallowed.
    try {
        is.close();
    }
    catch(Throwable ex)
    {
      // do nothing
    }
}
}

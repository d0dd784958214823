/*
 * Static helpers for the reader: one captures the current call stack as text, one reads a stream
 * into a UTF-8 string, one shortens text with an ellipsis, and one turns a hex string into bytes.
 */
package com.evdarix.old.reader;

import com.evdarix.api.util.log.MLLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
	private static final String TAG = "MLReader";
	
	public static String getStackTrace() {
        String s = "";
        try {
            // Throwing and catching captures the current stack, one frame per line; the first line
            // is this method itself.
            throw new Exception();
        } catch (Exception e) {
            for (StackTraceElement traceElement : e.getStackTrace())
                s += traceElement.toString() + "\n";
            return s;
        }
    }
	
	@SuppressWarnings("resource")
	public static String convertStreamToString(InputStream is) {
	    // Returns null for a null stream or on any read error. Otherwise every line, the last
	    // included, ends with a newline, and the stream is closed.
	    if (is != null)
	    try {
	        StringBuilder sb = new StringBuilder();
	        String line;
	        try {
	            BufferedReader reader = new BufferedReader( new InputStreamReader(is, "UTF-8"));
	            while ( (line = reader.readLine()) != null ) {
	              sb.append(line).append("\n");
	            }
	        } finally {
	            is.close();
	        }
	        return sb.toString();
	    } catch (Exception ex) {
	        MLLog.e(TAG, ex.toString());
	    }
	    
	    return null;
	}
	
	public static String truncate(String src, int length) {
		// Longer strings are cut to length - 3, trimmed and given "...": "hello world" with 8
		// gives "hello...". Length must be at least 3 when cutting.
		if (src.length() > length)
			return src.substring(0, length-3).trim() + "...";
		return src;
	}

	public static byte[] hex2bin(String data) {
        int len = data.length();
        // Odd lengths return null. Each pair of characters makes one byte, high digit first: "1f"
        // gives 1 * 16 + 15 = 31. The input must hold only hex digits.
        if (len % 2 != 0)
            return null;
        byte bytes[] = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = hexValue(data.charAt(i));
            int low = hexValue(data.charAt(i + 1));
            bytes[i / 2] = (byte)(high * 16 + low);
        }

        return bytes;
    }
    
    public static int hexValue(char c) {
        // Accepts either letter case; any other character gives -1.
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return (c - 'a') + 10;
        if (c >= 'A' && c <= 'F')
            return (c - 'A') + 10;
        else
            return -1;
    }

}

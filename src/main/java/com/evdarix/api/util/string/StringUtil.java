/*
 * Static string helpers that read a stream, file or URL into text, write text to a file, and
 * reshape text by slugifying or capitalising words. getStringFromFile reads through
 * convertStreamToString, and slugify strips accents through normalize before URL-encoding.
 */
package com.evdarix.api.util.string;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

public class StringUtil {

    private static final String TAG = "MLKit";

    /**
     * Returns null when the stream is null or when any read error occurs; errors are logged, not
     * thrown.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        String s = null;
        if (is != null) {
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"));
                    // Every line, the last one included, gets a trailing "\n", so input "a\nb"
                    // comes back as "a\nb\n".
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    // The inner finally closes the caller's stream even when reading fails, before
                    // the outer catch logs the error.
                    is.close();
                }
                s = sb.toString();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return s;
    }

    public static void saveStringToFile(String file, String string) throws IOException {
        // FileWriter truncates any existing file and uses the platform default charset.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        bufferedWriter.write(string);
        bufferedWriter.close();
    }

    public static String getStringFromFile(String path) throws IOException {
        InputStream inputStream = new FileInputStream(path);
        return StringUtil.convertStreamToString(inputStream);
    }

    /**
     * Strips accents, replaces spaces with dashes, lowercases and URL-encodes the string.
     */
    public static String slugify(String string) {
        // Null or empty input becomes "", which then encodes to "". For example, "Café Noir"
        // normalizes to "Cafe Noir" and then becomes "cafe-noir".
        string = string != null && string.length() != 0 ?
                normalize(string).replace(" ", "-").toLowerCase()
                : "";
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            string = null;
        }
        return string;
    }

    private static String normalize(String string) {
        return string != null && string.length() != 0 ?
                Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")
                : "";
    }

    /**
     * Needs a string of at least one character; only the first character is uppercased and the
     * rest is kept as is, so "hELLO" gives "HELLO".
     */
    public static String ucfirst(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    public static String ucwords(String string) {
        String upper = "";
        // Words are split on runs of whitespace and rejoined with single spaces, so "foo   bar"
        // gives "Foo Bar"; trim removes the trailing space.
        String[] words = string.split("\\s+");
        for (String w : words) {
            upper = upper + ucfirst(w) + " ";
        }
        upper = upper.trim();
        return upper;
    }

    public static String getStringFromURL(String path) {
        URL u;
        String line;
        String result = "";
        try {
            u = new URL(path);
            // InputStreamReader here decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()));

            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so the response's line breaks are lost; a
                // malformed URL and a read error both give null.
                result += line;
            }
            in.close();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return result;
    }

}

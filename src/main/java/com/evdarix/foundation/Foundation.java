/*
 * Builds the context a release is read in, from an activity and two ids that travel hex-encoded.
 * toApp and toUsr turn seed text into that hex form, and createContext decodes it back to bytes
 * for FoundationContext. The class also shows the French "cannot be opened" alert. It shares
 * ENCODING and toBytes with the rest of the package; Product uses them for its key.
 */
package com.evdarix.foundation;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.UnsupportedEncodingException;

/**
 * Entry point of the foundation: the context a release is opened in (the activity and the app and
 * user ids of the reading session), and the message shown when an issue cannot be opened.
 */
public class Foundation {

    /**
     * Package-visible so that Product decodes plain text with the same charset toBytes encodes
     * with.
     */
    static final String ENCODING = "UTF-8";

    /**
     * @param seed text the app id is made from
     * @return the app id, hex-encoded as createContext takes it
     */
    public static String toApp(String seed) {
        // The id is simply the UTF-8 bytes of the seed in uppercase hex: "ab" gives "6162".
        return HexBin.encode(toBytes(seed));
    }

    /**
     * @param seed text the user id is made from
     * @return the user id, hex-encoded as createContext takes it
     */
    public static String toUsr(String seed) {
        // Same conversion as toApp; the two differ only in which id the caller means.
        return HexBin.encode(toBytes(seed));
    }

    /**
     * @param activity activity the release is read from
     * @param app hex-encoded app id (toApp, or the "app" extra of the reader's intent)
     * @param usr hex-encoded user id (toUsr, or the "usr" extra of the reader's intent)
     */
    public static FoundationContext createContext(Activity activity, String app, String usr) {
        // HexBin.decode returns null for text of odd length or text that is not hex, so a bad
        // extra becomes a null id in the context rather than an exception.
        return new FoundationContext(activity, HexBin.decode(app), HexBin.decode(usr));
    }

    /**
     * Tells the user the issue cannot be opened. Does nothing without an activity, or once the
     * activity is finishing; may be called from any thread.
     */
    public static void errorMessage(final Activity activity) {
        if (activity == null)
            return;
        // The dialog must be built on the UI thread, so the check and the show both run there. The
        // activity may start finishing between this call and the run, hence the check inside.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                new AlertDialog.Builder(activity)
                        .setMessage("Ce numéro ne peut pas être ouvert.")
                        .setPositiveButton("Fermer", null)
                        .show();
            }
        });
    }

    static byte[] toBytes(String text) {
        try {
            // Java always supports UTF-8, so the default-charset fallback exists only to satisfy
            // the checked exception.
            return text.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Holds the activity and the decoded ids. The arrays are returned as stored, so a caller that
     * changes them changes the context.
     */
    public static class FoundationContext {

        private final Activity mActivity;
        private final byte[] mApp;
        private final byte[] mUsr;

        public FoundationContext(Activity activity, byte[] app, byte[] usr) {
            mActivity = activity;
            mApp = app;
            mUsr = usr;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public byte[] getApp() {
            return mApp;
        }

        public byte[] getUsr() {
            return mUsr;
        }
    }
}

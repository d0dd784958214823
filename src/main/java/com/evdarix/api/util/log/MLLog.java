package com.evdarix.api.util.log;

/**
 * This static class should be used instead of the regular Android {@link android.util.Log} so that we can
 * totally disable logging in our releases.
 */
public class MLLog {
    private static final boolean DEBUG = false;

    /**
     * Verbose 'log' message. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     */
    public static void v(final String tag, final String string) {
    }

    /**
     * Debug 'log' message. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     */
    public static void d(final String tag, final String string) {
    }

    /**
     * Info 'log' message. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     */
    public static void i(final String tag, final String string) {
    }

    /**
     * Warning 'log' message. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     */
    public static void w(final String tag, final String string) {
    }

    /**
     * Error 'log' message. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     */
    public static void e(final String tag, final String string) {
    }

    /**
     * Verbose 'log' exception. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     * @param thr    the exception to be logged
     */
    public static void v(final String tag, final String string, final Throwable thr) {
    }

    /**
     * Debug 'log' exception. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     * @param thr    the exception to be logged
     */
    public static void d(final String tag, final String string, final Throwable thr) {
    }

    /**
     * Info 'log' exception. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     * @param thr    the exception to be logged
     */
    public static void i(final String tag, final String string, final Throwable thr) {
    }

    /**
     * Warning 'log' exception. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     * @param thr    the exception to be logged
     */
    public static void w(final String tag, final String string, final Throwable thr) {
    }

    /**
     * Error 'log' exception. Logging is disabled, so nothing is written.
     *
     * @param tag    the tag to be put in the logged message
     * @param string the message to be logged
     * @param thr    the exception to be logged
     */
    public static void e(final String tag, final String string, final Throwable thr) {
    }
}

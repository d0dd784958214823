/*
 * Turns stack traces into text, one "at" line per frame under the exception's toString. The
 * message forms throw and catch a new Exception to capture the current stack.
 */
package com.evdarix.api.util.format;

public class ExceptionFormatter {

	public static String getStackTrace(Throwable ex) {
		String trace = ex.toString();
		for(StackTraceElement elem : ex.getStackTrace()) {
			trace += "\n    at " + elem.toString();
		}
		return trace;
	}
	
	public static String getStackTrace() {
		return getStackTrace("");
	}
	
	public static String getStackTrace(String msg) {
		try {
			throw new Exception(msg);
		}
		catch(Exception ex) {
			String trace = ex.toString();
			StackTraceElement[] traces = ex.getStackTrace();
			// Stops one frame short, so the last frame is left out.
			for(int i = 0, len = traces.length; i < len - 1; i++) {
				trace += "\n    at " + traces[i];
			}
			return trace;
		}
	}
	
}

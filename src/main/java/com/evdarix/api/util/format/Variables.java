/*
 * Replaces {key} placeholders in a message. With a map, only String values replace; with
 * alternating key and value arguments, an odd last argument is ignored.
 */
package com.evdarix.api.util.format;

import java.util.Map;

public class Variables {
	
	public static String map(String msg, Map<String, Object> vars) {
		for(String key : vars.keySet()) {
			if(vars.get(key) instanceof String) {
				msg = msg.replace("{" + key + "}", (String) vars.get(key));
			}
		}
		return msg;
	}
	
	public static String map(String msg, String... vars) {
		for(int i = 0, len = vars.length; i + 1 < len; i += 2) {
			msg = msg.replace("{" + vars[i] + "}", vars[i + 1]);
		}
		return msg;
	}
}

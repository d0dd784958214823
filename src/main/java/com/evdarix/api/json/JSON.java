/*
 * Extends the jsonic JSON class so that decode accepts either JSON text or an http/https URL. For
 * a URL, decodeURL fetches the body with getStringFromURL, trims it and passes it back through
 * decode. The prefix variant first unwraps a callback wrapper of the form prefix(...) or
 * prefix(...); and returns null when the text is not wrapped that way.
 */
package com.evdarix.api.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class JSON extends net.arnx.jsonic.JSON{
	protected static Object decodeURL(String urlStr) {
		return decodeURL(urlStr,null);
	}

	protected static Object decodeURL(String urlStr, String prefix) {
		String body = getStringFromURL(urlStr);
		Object res = null;
		if (body != null){
			body = body.trim();
			if (prefix != null)
				res = decode(body,prefix);
			else
				res = decode(body);
		}
		return res;
	}

	public static Object decode(String text) {
		if (text.startsWith("http://") || text.startsWith("https://"))
			return decodeURL(text);
		else
			return net.arnx.jsonic.JSON.decode(text);
	}

	public static Object decode(String text, String prefix) {
		if (text.startsWith("http://") || text.startsWith("https://"))
			return decodeURL(text,prefix);
		else{
			text = text.trim();
			Object res = null;
			// Only trimmed text that starts exactly with prefix + "(" is decoded. For example,
			// prefix "cb" and text cb({"a":1}); drop three characters and then the trailing ");",
			// which leaves {"a":1}.
			if (text.startsWith(prefix + "(")){
				text = text.substring(prefix.length() + 1);
				if (text.endsWith(");"))
					text = text.substring(0,text.length() - 2);
				else if (text.endsWith(")"))
					text = text.substring(0,text.length() - 1);
				else
					return res;
				res = net.arnx.jsonic.JSON.decode(text);
			}
			return res;
		}
	}

	/**
	 * Lines are joined without their line breaks. A malformed URL or an I/O error gives null,
	 * which decodeURL turns into a null result.
	 */
	private static String getStringFromURL(String urlStr) {
		String result = "";
		try{
			URL url = new URL(urlStr);	            
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            while((line =  reader.readLine()) != null){
            	result += line;
            }
			reader.close();
		}
		catch (MalformedURLException e) {
			return null;
		}  
		catch (IOException e) {
			return null;
		}	
		return result;
	}
}

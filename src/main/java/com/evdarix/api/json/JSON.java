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

	/**
	 * Fetches the URL body and decodes it. Returns null when the fetch fails, since
	 * getStringFromURL turns malformed URLs and I/O errors into null.
	 */
	protected static Object decodeURL(String urlStr, String prefix) {
		String object = getStringFromURL(urlStr);
		Object res = null;
		if (object != null){
			object = object.trim();
			if (prefix != null)
				res = decode(object,prefix);
			else
				res = decode(object);
		}
		return res;
	}

	public static Object decode(String object) {
		if (object.startsWith("http://") || object.startsWith("https://"))
			return decodeURL(object);
		else
			return net.arnx.jsonic.JSON.decode(object);
	}

	public static Object decode(String object, String prefix) {
		if (object.startsWith("http://") || object.startsWith("https://"))
			return decodeURL(object,prefix);
		else{
			object = object.trim();
			Object res = null;
			// Strips a JSONP wrapper, so for prefix "cb" the text "cb({...});" becomes "{...}".
			// Returns null unless the text starts with prefix( and ends with ")" or ");".
			if (object.startsWith(prefix + "(")){
				object = object.substring(prefix.length() + 1);
				if (object.endsWith(");"))
					object = object.substring(0,object.length() - 2);
				else if (object.endsWith(")"))
					object = object.substring(0,object.length() - 1);
				else
					return res;
				res = net.arnx.jsonic.JSON.decode(object);
			}
			return res;
		}
	}

	/**
	 * Lines are joined without separators, so line breaks in the body are dropped.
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

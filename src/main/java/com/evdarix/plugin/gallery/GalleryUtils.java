/*
 * Converts plist or JSON image descriptions into the list of maps the gallery adapter reads, each
 * holding an image URL under "img". Both parsers end in getImagesFromHashMap, which expects the
 * pictures under "MLSlideshowPictures".
 */
package com.evdarix.plugin.gallery;

import com.evdarix.api.util.string.StringUtil;
import net.arnx.jsonic.JSON;
import xmlwise.Plist;
import xmlwise.XmlParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GalleryUtils
{
	public ArrayList<Map<String,Object>> getImagesFromPlist(String strOrUrl){		
		String xml = strOrUrl;
		if (strOrUrl.startsWith("http://") || strOrUrl.startsWith("https://"))
		{
			xml = StringUtil.getStringFromURL(strOrUrl);
		}
		// A parse failure gives a null map here, which getImagesFromHashMap turns into an empty
		// list.
		Map<String, Object> hash = getHashMapFromPlist(xml);
		return getImagesFromHashMap(hash);
	}
	
	
	public ArrayList<Map<String,Object>> getImagesFromJSON(String json){
		Object decoded = JSON.decode(json);
		// a JSON array is the MLSlideshowPictures array itself
		if (decoded instanceof List)
			decoded = Collections.singletonMap("MLSlideshowPictures", decoded);
		Map<String,Object> hash = (Map<String,Object>) decoded;
		return getImagesFromHashMap(hash);
	}
	
	public void getImagesFromXML(String url){
		
	}
	
	public void getImagesFromAPI(String url){
		
	}
	
	public Map<String, Object> getHashMapFromPlist(String xml)
	{
		Map<String, Object> data = null;
		// XmlParseException is swallowed, so callers see null for unparseable input.
		try
		{
			data = Plist.fromXml(xml);
		} catch (XmlParseException e)
		{

		}
		return data;
	}
	
	public Map<String, Object> getHashMapFromXML(String xml)
	{
		Map<String, Object> data = null;
		try
		{
			data = Plist.fromXml(xml);
		} catch (XmlParseException e)
		{

		}
		return data;
	}
	
	public Map<String, Object> getHashMapFromJSON(String json)
	{
		Map<String, Object> data = null;
		try
		{
			data = Plist.fromXml(json);
		} catch (XmlParseException e)
		{

		}
		return data;
	}
	
	public ArrayList<Map<String,Object>> getImagesFromHashMap(Map<String,Object> hash){
		ArrayList<Map<String, Object>> images = new ArrayList<Map<String,Object>>();
		
		// Expects a list of maps under "MLSlideshowPictures". Each yields a map holding only
		// "img", so these images carry no caption. A null hash or missing key gives no images.
		if (hash == null || hash.get("MLSlideshowPictures") == null)
			return images;
		List<Map<String,Object>> pictures = (List<Map<String,Object>>) hash.get("MLSlideshowPictures");
		
		for (Map<String,Object> onePicture:pictures){
			Map<String,Object> imgInfo = new HashMap<String,Object>();
			// A picture without "MLPictureURL" still adds an entry, with a null "img".
			imgInfo.put("img",(String)onePicture.get("MLPictureURL"));
			images.add(imgInfo);
		}
		
		return images;
	}
}

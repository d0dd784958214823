package com.evdarix.api.view.image;

import android.widget.ImageView;

/**
 * Fallback order is hd, then ld, then tn. The definition none means no image is shown.
 */
public interface IImage {

	//Image definition (high, low, thumbnail, none)
	public final static String LD = "ld";
	public final static String HD = "hd";
	public final static String TN = "tn";
	public final static String NONE = "none";
	
	//Set image path
	public void setPath(String path);
	
	//Set image path for a specific definition
	public void setPath(String def,String path);
	
	//Get image path for a specific definition - a lower definition is returned if the definition does'nt exist and strict isn't set to true
	public String getPath(String def,boolean strict);
	
	//Get image path for a specific definition - a lower definition is returned if the definition does'nt exist
	public String getPath(String def);
	
	//Set image definition
	public void setDefinition(String def);
	
	//Get image definition
	public String getDefinition();
	
	//Clear image
	public void clear();
	
	//Update image
	public void update();
	/**
	 * forceUpdate reloads even when the resolved path equals the one already shown.
	 */
	public void update(boolean forceUpdate);
	
	//Return corresponding image view
	public ImageView getImageView();
	
}

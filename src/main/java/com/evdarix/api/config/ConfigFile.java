/*
 * Holds a configuration map in memory. The constructor loads it from a JSON file, set, get and
 * clear change only the in-memory map, and save writes the whole map back to the same path.
 */
package com.evdarix.api.config;

import android.util.Log;

import com.evdarix.api.util.format.ExceptionFormatter;
import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ConfigFile<T> implements Config<T>{
	private static final String TAG = "MLKit";
	
	protected String mPath;
	protected HashMap<String, T> mData = null;
	
	public ConfigFile(String path) {
		mPath = path;
		load();
		Log.d(TAG, "config: "+mData.toString());
	}
	
	@Override
	public void set(String key, T value) {
		mData.put(key, value);
	}

	@Override
	public T get(String key) {
		return mData.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public void load(){
		try {
			File file = new File(mPath);
			// A missing or unreadable file yields an empty map, so mData is non-null once the
			// constructor returns.
			if(!file.exists()){
				mData = new HashMap<String, T>();
				return;
			}
			FileInputStream fis = new FileInputStream(file);
			// Unchecked cast: values keep whatever types JSON decoding produced, and a mismatch
			// with T only shows where a caller uses them.
			mData = (HashMap<String, T>) JSON.decode(fis);
		} catch (Throwable e) {
			Log.w(TAG, "could not load configuration from "+mPath+". Using empty configuration");
			mData = new HashMap<String, T>();
		}
	}
	
	public void save() {
		File file = new File(mPath);
		if(file.exists()){
			file.delete();
		}
		// Parent directories are created so that a first save into a new folder can open the
		// stream.
		new File(file.getParent()).mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			JSON.encode(mData, fos);
			fos.close();
		} catch (Throwable e) {
			Log.e(TAG, ExceptionFormatter.getStackTrace(e));
		}
		Log.d(TAG, "saved config into "+file.getAbsolutePath());
	}

	@Override
	public void clear() {
		mData.clear();
	}
}

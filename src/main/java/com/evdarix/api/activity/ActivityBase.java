/*
 * Bridges Android activity callbacks to one optional IActivityListener set through
 * setActivityListener. For lifecycle, saved-state and activity-result callbacks the listener runs
 * first and super after. For back presses the listener may consume the event, and for menus super
 * runs and the listener's answer is returned. A static field remembers the latest top-level
 * instance created, and isDestroyed is backed by a flag raised at the start of onDestroy.
 */
package com.evdarix.api.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.evdarix.api.util.format.ExceptionFormatter;

import java.util.Iterator;
import java.util.List;

public class ActivityBase extends com.evdarix.plugin.core.ActivityBase {
	private static final String TAG = "MLKit";
	/**
	 * Written only in onCreate and never reset in this class.
	 */
	private static ActivityBase sContext = null;
	IActivityListener mListener = null;
	
	private boolean mDestroyed = false;

	/**
	 * use this only if you are 100% certain of what you are doing, 
	 * prefer to use a ContextUtil instead
	 * 
	 * @return a context, or null if no context was created
	 */
	public static ActivityBase getStaticContext() {
		return sContext;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		// Activities hosted inside another ActivityBase leave the static reference pointing at
		// their parent.
		if(getParent()==null || !(getParent() instanceof ActivityBase)){
			sContext = this;
		}
	}
	
	protected void setActivityListener(IActivityListener listener) {
		mListener = listener;
	}
	
	protected IActivityListener getActivityListener() {
		return mListener;
	}
	
	@Override
	public void onBackPressed(){
		if(mListener!=null){
			try {
				// A true result consumes the press; false, or any throwable (which is logged),
				// falls through to the default back handling.
				if(mListener.onBackPressed()){
					return;
				}
			} catch (Throwable e) {
				Log.e(TAG, ExceptionFormatter.getStackTrace(e));
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass result is ignored; with no listener false is returned, which tells
		// Android not to show the menu.
		super.onCreateOptionsMenu(menu);
		return mListener != null ? mListener.onCreateOptionsMenu(menu) : false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return mListener != null ? mListener.onPrepareOptionsMenu(menu) : false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mListener != null){
			mListener.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// Set before the listener runs, so code reached from the listener's onDestroy already sees
		// isDestroyed() return true.
		mDestroyed = true;
		if(mListener != null){
			mListener.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}
	
	@Override
	protected void onRestart() {
		if(mListener != null){
			mListener.onRestart();
		}
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		if(mListener != null){
			mListener.onStart();
		}
		super.onStart();
	}
	@Override
	protected void onPause() {
		if(mListener != null){
			mListener.onPause();
		}
		super.onPause();
	}
	@Override
	protected void onStop() {
		if(mListener != null){
			mListener.onStop();
		}
		super.onStop();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(mListener != null){
			mListener.onRestoreInstanceState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		if(mListener != null){
			mListener.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(mListener != null){
			mListener.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(mListener != null){
			mListener.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onLowMemory(){
		Log.e(TAG, "ON LOW MEMORY");
		super.onLowMemory();
	}

	@Override
	public String getAppName() {

		// Walks the running processes and treats each process name as a package name. The first
		// one PackageManager resolves supplies the returned label, names that fail to resolve are
		// skipped, and an empty string comes back when none resolves.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

		Iterator<RunningAppProcessInfo> iterator = processes.iterator();

		PackageManager pm = getPackageManager();
		ApplicationInfo foregroundAppInfo;
		RunningAppProcessInfo procInfo;
		while (iterator.hasNext()) {
			procInfo = iterator.next();
			try {
				foregroundAppInfo = pm.getApplicationInfo(
						procInfo.processName, PackageManager.GET_META_DATA);
				String appName = ""
						+ pm.getApplicationLabel(foregroundAppInfo);
				return appName;

			} catch (Exception e) {
				continue;
			}
		}

		return "";
	}
}

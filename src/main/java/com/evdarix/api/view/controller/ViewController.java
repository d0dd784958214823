/*
 * A FrameLayout base for screens that receive an activity's lifecycle and menu callbacks through
 * IActivityListener. It records the screen orientation at construction and, when a configuration
 * change brings a different orientation, logs it and calls onOrientationChanged for subclasses.
 * The size helpers read the default display metrics, pick the longer or shorter side to match the
 * tracked orientation, and subtract a menu height estimated from this view's own height. Several
 * methods cast the context to Activity, so the view must be built with an Activity context.
 */
package com.evdarix.api.view.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.FrameLayout;

import com.evdarix.api.activity.IActivityListener;

//Controller for standard views
public class ViewController extends FrameLayout implements IActivityListener {
	
	protected int mScreenOrientation;
	protected boolean mScreenOrientationChanged = false;
	
	private boolean mDestroyed = false;
	
	//Constructor with view context
	public ViewController(Context context) {
		super(context);
		
		// Reading the orientation now gives the first configuration change a real value to compare
		// against.
		mScreenOrientation = getResources().getConfiguration().orientation;
		logScreenOrientation();
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	//Redefine configuration change events (ex. : screen orientation change)
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Changes that keep the same orientation are ignored, so onOrientationChanged runs once
		// per actual rotation.
		if (mScreenOrientation != config.orientation) {
			mScreenOrientation = config.orientation;
			logScreenOrientation();
			onOrientationChanged(mScreenOrientation);
		}
	}
	
	public int getOrientation() {
		return mScreenOrientation;
	}
	
	//Called on screen orientation change
	//To be redefined
	protected void onOrientationChanged(int screenOrientation) {}
	
	//Log current screen orientation
	protected void logScreenOrientation() {
		String orientation;
		switch (mScreenOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = "landscape";
			break;
			
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = "portrait";
			break;
			
		case Configuration.ORIENTATION_SQUARE:
			orientation = "square";
			break;
			
		default:
			orientation = "undefined";
		}
		Log.i("MLKit","screen orientation: "+orientation);
	}
	
	//Return screen width looking at orientation
	public int getWidthFromOrientation()
	{
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Taking max or min makes the result follow the tracked orientation whichever way the
		// metrics report; for example, a 480x800 display in landscape gives 800.
		if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			return Math.max(dm.widthPixels, dm.heightPixels);
		else if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
			return Math.min(dm.widthPixels, dm.heightPixels);
		else
			return dm.widthPixels;
	}
	
	//Return screen height looking at orientation
	public int getHeightFromOrientation()
	{
		int menuHeight = getMenuHeight();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Only landscape and portrait subtract the menu height; for example, 480x800 in portrait
		// with a menu height of 48 gives 752. Other orientations return the raw height.
		if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			return Math.min(dm.widthPixels, dm.heightPixels) - menuHeight;
		else if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
			return Math.max(dm.widthPixels, dm.heightPixels) - menuHeight;
		else
			return dm.heightPixels;
	}
	
	//Return menu height (0 if the difference with the screen size exceeds 100 pixels)
	public int getMenuHeight()
	{
		// This is the laid-out height, which is 0 before layout.
		int h = super.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The gap to the nearer display side is taken as the menu height; for example, a 480x800
		// display and a view height of 752 give min(48, 272) = 48.
		int result = Math.min(Math.abs(dm.heightPixels - h),Math.abs(dm.widthPixels-h));
		// A large gap, such as 480 when the view has no height yet, is treated as no menu.
		if (result > 100)
			return 0;
		return result;
	}
	
	//Called on options menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	//Called on options menu preparation
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void onStart() {}
	
	@Override
	public void onRestart() {}
	
	@Override
	public void onResume() {}
	
	@Override
	public void onPause() {}
	
	@Override
	public void onStop() {}
	
	@Override
	public void onDestroy()
	{
		// Nothing resets this flag, so isDestroyed stays true afterwards.
		mDestroyed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	//Open options menu (menu button)
	protected void openOptionsMenu()
	{
		((Activity) getContext()).openOptionsMenu();
	}
	
	//Close options menu
	protected void closeOptionsMenu()
	{
		((Activity) getContext()).closeOptionsMenu();
	}

	protected void startActivity(Intent intent)
	{
		// Unlike the menu and result methods, this needs no Activity cast.
		getContext().startActivity(intent);
	}
	public void startActivityForResult(Intent intent,int requestCode)
	{
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}
	
	//Indicates if 'onDestroy' method was called
	public boolean isDestroyed()
	{
		return mDestroyed;
	}
	
}

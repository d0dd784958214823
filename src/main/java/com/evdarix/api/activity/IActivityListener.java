/*
 * Receives the callbacks ActivityBase forwards from its host activity; an implementation is
 * installed with setActivityListener.
 */
package com.evdarix.api.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

public interface IActivityListener {
	String TAG = "MLKit";
	
	/**
	 * Return true to consume the back press; false lets the activity's default handling run.
	 */
	public boolean onBackPressed();
	
	public boolean onCreateOptionsMenu(Menu menu);

	public boolean onPrepareOptionsMenu(Menu menu);

	
	public void onConfigurationChanged(Configuration newConfig);
	public void onDestroy();
	
	public void onRestart();
	
	public void onStart();
	public void onPause();
	public void onStop();
	public void onRestoreInstanceState(Bundle savedInstanceState);
	
	public void onResume();
	
	public void onSaveInstanceState(Bundle outState);
	public void onActivityResult (int requestCode, int resultCode, Intent data);

}

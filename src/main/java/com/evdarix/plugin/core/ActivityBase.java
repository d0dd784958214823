package com.evdarix.plugin.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;

import com.evdarix.api.util.string.StringUtil;
import com.evdarix.plugin.debug.DebugPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper for all activities. It provides event scripting features by allowing listeners on specific events.
 */
public class ActivityBase extends Activity implements IEventDispatcher  {
	/**
	 * Dispatchers whose callbacks run for every event this activity emits, provided the callback
	 * accepts this activity, has no instance or is bound to this one.
	 */
	private ArrayList<IEventDispatcher> mGlobalListeners;
	/**
	 * Dispatchers whose callbacks run for this activity's events when the callback's type accepts
	 * this activity. Each is added only once.
	 */
	private ArrayList<IEventDispatcher> mListeners;
	/**
	 * Event name to callbacks. A callback bound to several names appears in several lists.
	 */
	private HashMap<String, ArrayList<Callback>> mCallbacks;
	private HashMap<String, IEventDispatcher> mComponents;
	private HashMap<String, Plugin> mRegisteredPlugins;
	/**
	 * -1 means the density has not been read yet.
	 */
	private float mPixelDensity;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity.
	 */
	private Handler mHandler;
	private int mLastEventId;
	private boolean mDestroyed;

	/**
	 * Instanciates the activity.
	 */
	public ActivityBase() {
		mGlobalListeners = new ArrayList<IEventDispatcher>();
		mListeners = new ArrayList<IEventDispatcher>();
		mCallbacks = new HashMap<String, ArrayList<Callback>>();
		mComponents = new HashMap<String, IEventDispatcher>();
		mRegisteredPlugins = new HashMap<String, Plugin>();
		mPixelDensity = -1;
		mHandler = new Handler();
		mLastEventId = 0;
		mDestroyed = false;
	}
	
	/**
	 * Gets the pixel density of the device on which the activity is running.
	 * @return The pixel density of the device on which the activity is running.
	 */
	public float getPixelDensity() {
		// The density is read once and cached. A real density is positive, so it never equals the
		// -1 marker.
		if(mPixelDensity == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
			mPixelDensity = dm.density;
		}
		return mPixelDensity;
	}
	
	/**
	 * Gets the handler associated to the activity's thread.
	 * @return the handler associated to the activity's thread.
	 */
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Gets a unique event id.
	 * @return A unique event id.
	 */
	public int getNewEventId() {
		// Pre-increment, so the first id is 1. There is no locking, so callers must stay on one
		// thread.
		return ++mLastEventId;
	}

	/**
	 * Listens to event dispatchers, using their instance to get the events' callbacks.
	 * @param dispatchers The dispatchers to listen to.
	 */
	public void listen(IEventDispatcher... dispatchers) {
		for(IEventDispatcher dispatcher : dispatchers) {
			// Events emitted by each dispatcher then run the callbacks bound on this activity.
			dispatcher.addListener(this);
		}
	}

	/**
	 * Listens to event dispatchers, using their names to get the events' callbacks.
	 * @param dispatchers The dispatchers to listen to.
	 */
	public void listen(String... dispatchers) {
		for(String dispatcher : dispatchers) {
			// Names are resolved through get. An unregistered name gives null, and listen then
			// throws NullPointerException.
			listen(get(dispatcher));
		}
	}
	
	/**
	 * Get the names of the events the specified callback listens to.
	 * @param callback The callback.
	 * @return The names of the events the callback listens to.
	 */
	public String[] getEventNames(Callback callback) {
		ArrayList<String> callbackNames = new ArrayList<String>();
		
		for(String name : mCallbacks.keySet()) {
			if(mCallbacks.get(name).contains(callback)) {
				callbackNames.add(name);
			}
		}
		
		return callbackNames.toArray(new String[callbackNames.size()]);
	}
	
	/**
	 * Registers the current activity as a global listener.
	 */
	public void listenToAll() {
		// Added at most once.
		if(!getGlobalListeners().contains(this)) getGlobalListeners().add(this);
	}
	
	/**
	 * Adds a dispatcher to the activity listeners.
	 * @param listener The dispatcher to add to the activity listeners.
	 */
	public void addListener(IEventDispatcher listener) {
		if(!mListeners.contains(listener)) mListeners.add(listener);
	}
	
	/**
	 * Binds the current activity to a specific event name or multiple specific event names.
	 * @param names The name of the event (or multiple names).
	 * @return The created callback binded to the named event (or binded to multiple names).
	 */
	public Callback bind(String... names) {
		// The same Callback goes into each named list. Binding twice adds it twice, and it then
		// runs twice.
		Callback out = new Callback(this);
		for(String name : names) {
			if(!mCallbacks.containsKey(name)) mCallbacks.put(name, new ArrayList<Callback>());
			mCallbacks.get(name).add(out);
		}
		return out;
	}
	
	/**
	 * Emits a event with no parameters.
	 * @param name The name of the event to emit.
	 * @return The result of the event handling (the returned value for each callback).
	 */
	public Object[] emit(String name) {
		return emit(name, new Object[0]);
	}
	
	/**
	 * Emits a event with a list of parameters.
	 * @param name The name of the event to emit.
	 * @param parameters The list of parameters to pass to each callback.
	 * @return The result of the event handling (the returned value for each callback).
	 */
	public Object[] emit(String name, Object... parameters) {
		Event event = new Event(this, name, this, parameters);
		return emit(name, event);
	}
	
	/**
	 * Emits the specified event.
	 * @param name The name of the event.
	 * @param event The event to emit.
	 * @return The result of the event handling (the returned value for each callback).
	 */
	public Object[] emit(String name, Event event) {
		// 1. collect the results from the callbacks.
		
		ArrayList<Object> values = new ArrayList<Object>();
		String params = "";
		if(event.params != null) for(Object param : event.params) params += "\n  " + param;
		Log.d("MLEvents", "emit " + name + params);
		
		// The emitting activity is marked as executed up front, so its own callbacks never run
		// from its own emit, even when it sits in one of its own lists.
		ArrayList<IEventDispatcher> executed = new ArrayList<IEventDispatcher>();
		executed.add(this);
		// 1.1. dispatch events to the listeners first
		for(IEventDispatcher dispatcher : mListeners) {
			// Each dispatcher runs at most once per emit. One found in both lists runs only in
			// this first pass.
			if(!executed.contains(dispatcher)) {
				if(dispatcher.getCallbacks().containsKey(name)) {
					for(Callback callback : dispatcher.getCallbacks().get(name)) {
						if(callback.getType().isInstance(this)) {
							try {
								// Results keep dispatch order: listeners first, then global
								// listeners, each in list order.
								for(Object result : callback.handle(event)) {
									values.add(result);
								}
							} catch (IllegalArgumentException e) {
								// Failures in listener callbacks go to the debug plugin, which
								// must be registered under "debug".
								getContext().getDebug().onError(e);
							} catch (IllegalAccessException e) {
								getContext().getDebug().onError(e);
							} catch (InvocationTargetException e) {
								getContext().getDebug().onError(e);
							}
						}
					}
				}
				executed.add(dispatcher);
			}
		}
		// 1.2. dispatch events to global event listeners
		for(IEventDispatcher dispatcher : getGlobalListeners()) {
			if(!executed.contains(dispatcher)) {
				if(dispatcher.getCallbacks().containsKey(name)) {
					for(Callback callback : dispatcher.getCallbacks().get(name)) {
						if(callback.getType().isInstance(this) || callback.getInstance() == null || callback.getInstance() == this) {
							try {
								for(Object result : callback.handle(event)) {
									values.add(result);
								}
							} catch (IllegalArgumentException e) {
								// Failures in global callbacks are re-emitted as "error" events.
								emit("error", e);
							} catch (IllegalAccessException e) {
								emit("error", e);
							} catch (InvocationTargetException e) {
								emit("error", e);
							}
						}
					}
				}
				executed.add(dispatcher);
			}
		}
		
		return values.toArray(new Object[values.size()]);
	}
	
	/**
	 * Gets the current activity.
	 * @return The current activity.
	 */
	public ActivityBase getContext() {
		return this;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onBackPressed() {
		Object[] results = emit("back_pressed");
		for(Object result : results) {
			// Every back_pressed result must be a non-null Boolean. One true result consumes the
			// back press.
			if((Boolean)result == true) {
				return;
			}
		}
		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is reported as shown only when a callback returns true. Otherwise false hides
        // it.
        super.onCreateOptionsMenu(menu);
        for(Object result : emit("create_options_menu", menu)) {
            if((Boolean)result == true) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for(Object result : emit("prepare_options_menu", menu)) {
            if((Boolean)result == true) {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lifecycle events are emitted before the superclass call, so handlers run ahead of the
		// framework's own handling.
		emit("configuration_changed", newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// The flag is set before the events, so destroy handlers already see isDestroyed() as
		// true.
		mDestroyed = true;
		emit("info", "onDestroy");
		emit("destroy");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		emit("info", "onRestart");
		emit("restart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		emit("info", "onStart");
		emit("start");
		super.onStart();
	}

	@Override
	protected void onPause() {
		emit("info", "onPause");
		emit("pause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		emit("info", "onStop");
		emit("stop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		emit("info", "onResume");
		emit("resume");
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		emit("restore_instance_state", savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		emit("save_instance_state", outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		emit("activity_result", requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLowMemory() {
		emit("low_memory");
		super.onLowMemory();
	}

	/**
	 * Stores a component under the specified key.
	 * @param key The key under which to set the component.
	 * @param component The component to register.
	 */
	public void set(String key, IEventDispatcher component) {
		mComponents.put(key, component);
	}
	
	/**
	 * Gets a stored component.
	 * @param key The key of the stored component to retrieve.
	 * @return The stored component.
	 */
	public IEventDispatcher get(String key) {
		return mComponents.get(key);
	}
	
	/**
	 * Stores a plugin under the specified name.
	 * @param plugin The plugin to register.
	 * @param pluginName The name under which the plugin is registered.
	 */
	public void registerPlugin(String pluginName, Plugin plugin) {
		mRegisteredPlugins.put(pluginName, plugin);
	}

	/**
	 * Gets a registered plugin.
	 * @param pluginName The name of the registered plugin to retrieve.
	 * @return the registered plugin when the plugin could have been found and null otherwise.
	 */
	public Plugin getRegisteredPlugin(String pluginName) {
		return mRegisteredPlugins.get(pluginName);
	}
	
	/**
	 * Gets the value of the specified string.
	 * @param key The name of the string for which to retrieve the value.
	 * @return The string that corresponds to the specified key.
	 */
	public String getString(String key) {
		return getCore().getString(key);
	}
	
	/**
	 * Gets the value of the specified boolean.
	 * @param key The name of the boolean for which to retrieve the value.
	 * @return The boolean that corresponds to the specified key.
	 */
	public boolean getBoolean(String key) {
		return getCore().getBoolean(key);
	}
	
	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Checks if the device on which the activity is running is considered to have a small screen.
	 * @return True if the device on which the activity is running is considered to have a small screen.
	 */
	public boolean isSmallScreen() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/**
	 * Checks if the device on which the activity is running is considered to have a medium screen.
	 * @return True if the device on which the activity is running is considered to have a medium screen.
	 */
	public boolean isMediumScreen() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
	
	/**
	 * Checks if the device on which the activity is running is considered to have a large screen.
	 * @return True if the device on which the activity is running is considered to have a large screen.
	 */
	public boolean isLargeScreen() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Checks if the device on which the activity is running is considered to have an extra large screen.
	 * @return True if the device on which the activity is running is considered to have an extra large screen.
	 */
	public boolean isExtraLargeScreen() {
		// A 1024 tablet counts as extra large whatever size class the system reports.
		return is1024Tab() || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * Checks if the device on which the activity is running is considered to have a large screen with a specified definition.
	 * @return True if the device on which the activity is running is considered to have a large screen with a specified definition.
	 */
	public boolean is1024Tab() {
		DisplayMetrics dm = new DisplayMetrics();
		getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Physical pixels, whatever the density. 1024x600 and 600x1000 match, while 800x1280 does
		// not.
		return (dm.widthPixels == 1024 || (dm.heightPixels >= 976 && dm.heightPixels <= 1024));
	}

	/**
	 * Checks if the device on which the activity is running is not considered to have an extra large screen.
	 * @return True if the device on which the activity is running is not considered to have an extra large screen.
	 */

	public boolean isSmartphoneScreen(){
		return !isExtraLargeScreen();
	}
	
	/**
	 * Checks if the device on which the activity is running runs a version lower than Android 3.0.
	 * @return True if the device on which the activity is running runs a version lower than Android 3.0.
	 */
	public boolean isLowerThanAndroid3() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Checks if the device on which the activity is running has a low definition.
	 * @return True if the device on which the activity is running has a low definition.
	 */
	public boolean hasLowDefinition() {
		DisplayMetrics dm = new DisplayMetrics();
		getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The shorter side decides. 320x480 is low definition, but 480x800 is not.
		if(Math.min(dm.widthPixels, dm.heightPixels) < 480) return true;
		
		return false;
	}
	
	/**
	 * Gets the minimal size of the device on which the activity is running.
	 * @return The minimal size of the device on which the activity is running.
	 */
	public int getMinSize() {		
		DisplayMetrics dm = new DisplayMetrics();
		getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Gets the name of the application.
	 * @return The name of the application.
	 */
	public String getAppName() {
		return getCore().getString("app_name");
	}

	/**
	 * Gets the version name of the application.
	 * @return The version name of the application.
	 */
	public String getAppVersionName() {
        // "?" is returned when the package cannot be found.
        String out = "?";
        try {
            out = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException ex) {
        }
		return out;
	}
	
	/**
	 * Gets the version code of the application.
	 * @return The version code of the application.
	 */
	public int getAppVersionCode() {
        // -1 is returned when the package cannot be found.
        int out = -1;
        try {
            out = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException ex) {
        }
		return out;
	}
	
	/**
	 * Gets the device name.
	 * @return The device name.
	 */
	public String getDeviceName() {
		// trim drops the joining space when the manufacturer or the model is empty.
		return StringUtil.ucfirst((Build.MANUFACTURER + " " + Build.MODEL).trim());
	}
	
	/**
	 * Gets the core plugin.
	 * @return The core plugin.
	 */
	public CorePlugin getCore() {
		// The core plugin must be stored under "core". Otherwise this returns null, and getString
		// and getAppName throw.
		return (CorePlugin)get("core");
	}
	
	/**
	 * Gets the debug plugin.
	 * @return The debug plugin.
	 */
	public DebugPlugin getDebug() {
		return (DebugPlugin)get("debug");
	}

	@Override
	public Map<String, ? extends List<Callback>> getCallbacks() {
		return mCallbacks;
	}
	
	@Override
	public ArrayList<IEventDispatcher> getListeners() {
		return mListeners;
	}

	public ArrayList<IEventDispatcher> getGlobalListeners() {
		return mGlobalListeners;
	}
}

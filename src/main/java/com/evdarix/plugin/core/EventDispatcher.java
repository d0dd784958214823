/*
 * Stores reflection-bound callbacks per event name and delivers emitted events to other
 * dispatchers' callbacks. A dispatcher receives another's events after calling listen on it, which
 * adds it to that dispatcher's listener list, or after listenToAll, which adds it to the
 * activity-wide global list. emit builds an Event, runs the matching callbacks of connected
 * listeners and then of global listeners, and returns all their results flattened into one array.
 */
package com.evdarix.plugin.core;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EventDispatcher is an extendable definition for event dispatcher with
 * reflection binding capacities
 * 
 */

public class EventDispatcher implements IEventDispatcher {

	private ArrayList<IEventDispatcher> mListeners;
	private HashMap<String, ArrayList<Callback>> mCallbacks;
	private ActivityBase mContext;

	public EventDispatcher(ActivityBase context) {
		super();
		this.mListeners = new ArrayList<IEventDispatcher>();
		this.mCallbacks = new HashMap<String, ArrayList<Callback>>();
		this.mContext = context;
	}

	/**
	 * Returns every name whose list holds callback, in HashMap order.
	 */
	public String[] getEventNames(Callback callback) {
		ArrayList<String> names = new ArrayList<String>();
		for (String name : this.mCallbacks.keySet()) {
			if (this.mCallbacks.get(name).contains(callback)) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Subscribes this dispatcher to each given one, so their emits reach this dispatcher's
	 * callbacks.
	 */
	public void listen(IEventDispatcher... dispatchers) {
		for (IEventDispatcher dispatcher : dispatchers) {
			dispatcher.addListener(this);
		}
	}

	public void listen(String... dispatcherKeys) {
		for (String dispatcherKey : dispatcherKeys) {
			this.listen(this.getContext().get(dispatcherKey));
		}
	}

	/**
	 * Joins the activity's shared global list at most once.
	 */
	public void listenToAll() {
		if (!this.getGlobalListeners().contains(this)) {
			this.getGlobalListeners().add(this);
		}
	}

	public void addListener(IEventDispatcher dispatcher) {
		if (!this.mListeners.contains(dispatcher)) {
			this.mListeners.add(dispatcher);
		}
	}

	public Callback bind(String... names) {
		// One Callback is shared by all names, which is how getEventNames later recovers them. A
		// repeated name adds it twice, so it runs twice per emit.
		Callback callback = new Callback(this);
		for (String name : names) {
			if (!this.mCallbacks.containsKey(name)) {
				this.mCallbacks.put(name, new ArrayList<Callback>());
			}
			this.mCallbacks.get(name).add(callback);
		}
		return callback;
	}

	public Object[] emit(String name) {
		return this.emit(name, new Object[0]);
	}

	public Object[] emit(String name, Object... params) {
		Event event = new Event(this.getContext(), name, this, params);
		return this.emit(name, event);
	}

	public Object[] emit(String name, Event event) {
		ArrayList<Object> results = new ArrayList<Object>();
		String params = "";
		if (event.params != null) {
			for (Object o : event.params) {
				params += "\n  " + o;
			}
		}
		Log.d("MLEvents", "emit " + name + params);

		// dispatchers already notified, each one is called at most once
		ArrayList<IEventDispatcher> done = new ArrayList<IEventDispatcher>();
		// Marking the emitter as done means its own bound callbacks never run for its own emits.
		done.add(this);
		
		// connected listener
		for (IEventDispatcher listener : this.mListeners) {
			if(done.contains(listener))
				continue;
			name.equals("configuration_changed");
			if (listener.getCallbacks().containsKey(name)) {
				for (Callback callback : listener.getCallbacks().get(name)) {
					// The default type is Object, so unless of(type) narrowed it, every callback
					// bound to the name runs.
					if (callback.getType().isInstance(this)) {
						try {
							for (Object o : callback.handle(event)) {
								results.add(o);
							}
						} catch (IllegalArgumentException e) {
							// Reflection failures from connected listeners are reported through
							// the context's debug handler rather than through an "error" event.
							getContext().getDebug().onError(e);
						} catch (IllegalAccessException e) {
							getContext().getDebug().onError(e);
						} catch (InvocationTargetException e) {
							getContext().getDebug().onError(e);
						}
					}
				}
			}
			done.add(listener);
		}
		// global listeners
		for (IEventDispatcher listener : this.getGlobalListeners()) {
			if(done.contains(listener))
				continue;
			if (listener.getCallbacks().containsKey(name)) {
				for (Callback callback : listener.getCallbacks().get(name)) {
					// Global listeners also accept callbacks with no instance set, or whose
					// instance is this emitter.
					if (callback.getType().isInstance(this) || callback.getInstance() == null || callback.getInstance() == this) {
						try {
							for (Object o : callback.handle(event)) {
								results.add(o);
							}
						} catch (IllegalArgumentException e) {
							// Here failures are re-emitted as an "error" event from this
							// dispatcher.
							this.emit("error", e);
						} catch (IllegalAccessException e) {
							this.emit("error", e);
						} catch (InvocationTargetException e) {
							this.emit("error", e);
						}
					}
				}
			}
			done.add(listener);
		}
		return results.toArray(new Object[results.size()]);
	}

	public Map<String, ? extends List<Callback>> getCallbacks() {
		return this.mCallbacks;
	}

	public ArrayList<IEventDispatcher> getListeners() {
		return this.mListeners;
	}

	public ArrayList<IEventDispatcher> getGlobalListeners() {
		return this.getContext().getGlobalListeners();
	}

	public ActivityBase getContext() {
		return this.mContext;
	}
}

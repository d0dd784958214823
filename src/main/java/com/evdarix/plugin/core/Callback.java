package com.evdarix.plugin.core;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Callback is an utility class used to save method call data
 * 
 */
public class Callback {
	/**
	 * This type filter is checked by EventDispatcher.emit against the emitter. It defaults to
	 * Object, so any emitter matches until of(Class) narrows it.
	 */
	private Class<? extends Object> mType;
	private Object mInstance;
	private IEventDispatcher mOwner;
	private ArrayList<Method> mMethods;
	private ArrayList<Object> mMethodInstances;
	/**
	 * The three lists are parallel: entry i of each describes one binding, so they are always
	 * appended together.
	 */
	private ArrayList<Boolean> mMethodIsCallbackInstance;

	@SuppressWarnings("unchecked")
	protected Callback(IEventDispatcher owner) {
		super();
		this.mType = Object.class;
		this.mInstance = null;
		this.mOwner = null;
		this.mMethods = new ArrayList<Method>();
		this.mMethodInstances = new ArrayList<Object>();
		this.mMethodIsCallbackInstance = new ArrayList<Boolean>();
		this.mOwner = owner;
	}

	/**
	 * Invokes every bound method in binding order with the same event and returns their return
	 * values; a void method adds a null entry. A reflection failure stops the loop and propagates,
	 * and the results collected so far are lost.
	 */
	public Object[] handle(Event event) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		ArrayList<Object> results = new ArrayList<Object>();
		for (int i = 0, len = this.mMethods.size(); i < len; i++) {
			if (this.mMethodIsCallbackInstance.get(i).booleanValue()) {
				// for callback instance, add results and flatten them one level
				// deep
				for (Object o : (Object[]) this.mMethods.get(i).invoke(this.mMethodInstances.get(i), event)) {
					results.add(o);
				}
			} else {
				// non-callback
				results.add(this.mMethods.get(i).invoke(this.mMethodInstances.get(i), event));
			}
		}
		return results.toArray(new Object[results.size()]);
	}

	/**
	 * Binds the given methods of the owner
	 * 
	 * @param methods
	 * @return
	 */
	public Callback to(String... methods) {
		return to(this.mOwner, methods);		
	}

	public Callback to(Callback callback) {
		return to(callback, true, "handle");
	}

	/**
	 * Binds the given methods of another instance
	 * 
	 * @param instance
	 * @param methods
	 * @return
	 */
	public Callback to(Object instance, String... methods) {
		return to(instance, false, methods);
	}

	/**
	 * Any name without a public method taking exactly one Event is logged and skipped, so binding
	 * never throws.
	 */
	private Callback to(Object instance, boolean isCallbackInstance, String... methods) {
		for (String method : methods) {
			try {
				Method m = instance.getClass().getMethod(method, Event.class);
				if (m != null) {
					this.mMethods.add(m);
					this.mMethodInstances.add(instance);
					this.mMethodIsCallbackInstance.add(isCallbackInstance);
				}
			} catch (Throwable e) {
				// failing reflection is logged and the method skipped
				Log.e("MLStandaloneApp",  e.toString());
			}			
		}
		return this;
	}

	public Callback of(Class<? extends Object> type) {
		this.mType = type;
		return this;
	}

	public Callback of(Object instance) {
		this.mInstance = instance;
		return this;
	}

	public Callback forward(final IEventDispatcher target) {
		// The wrapped callback re-emits on target and flattens the result arrays of those emits
		// into one.
		return this.to(new Callback(target) {
			@Override
			public Object[] handle(Event event) {
				ArrayList<Object> results = new ArrayList<Object>();
				for (String name : Callback.this.mOwner.getEventNames(Callback.this)) {
					// of the names this callback is bound to, only the handled event's goes on
					if (name.equals(event.name)) {
						for (Object o : target.emit(name, event)) {
							results.add(o);
						}
					}
				}
				return results.toArray(new Object[results.size()]);
			}
		});
	}

	public Class<? extends Object> getType() {
		return this.mType;
	}

	public Object getInstance() {
		return this.mInstance;
	}
}

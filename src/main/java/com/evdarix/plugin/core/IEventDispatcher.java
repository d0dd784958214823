package com.evdarix.plugin.core;

import java.util.List;
import java.util.Map;

/**
 * IEventDispatcher describes methods to :
 * <ul>
 * <li>register &laquo;bound&raquo; <i>callback methods</i> to one or many <i>event names</i></li>
 * <li>connect listeners so that their bound methods are called</li>
 * <li>emit events</li>
 * </ul>
 */

public interface IEventDispatcher {
	
	/**
	 * Returns the event names under which callback is bound on this dispatcher.
	 */
	public String[] getEventNames(Callback callback);
	
	public void listen(IEventDispatcher... dispatchers);
	

	/**
	 * Each key is resolved through the context, and the value it names must be a dispatcher.
	 */
	public void listen(String... dispatcherKeys);
	
	/**
	 * Listen to all possible subscriptions.
	 */

	public void listenToAll();

	/**
	 * Connect a listener. Register <code>listener</code> so that its bound
	 * methods are called on event dispatching
	 * 
	 * @param listener listener to be connected
	 */
	public void addListener(IEventDispatcher listener);

	/**
	 * Bind a callback to one or many event names
	 * 
	 * @param names
	 * @return
	 */
	public Callback bind(String... names);

	/**
	 * Emit an event with the given name.
	 * 
	 * @param name
	 * @return
	 */
	public Object[] emit(String name);

	public Object[] emit(String name, Object... params);

	/**
	 * Dispatches an existing event, reusing its id and params.
	 */
	public Object[] emit(String name, Event event);

	/**
	 * Property retrieval
	 */

	public Map<String, ? extends List<Callback>> getCallbacks();

	/**
	 * These are dispatchers connected through addListener; they are notified before the global
	 * listeners.
	 */
	public List<? extends IEventDispatcher> getListeners();

	public ActivityBase getContext();

}

/*
 * Immutable record of one emitted event: its name, the emitting dispatcher, its parameters and an
 * id drawn from the activity, plus a mutable consumed flag.
 */
package com.evdarix.plugin.core;

/**
 * Event is an utility class used to encapsulate event data
 * 
 */
public class Event {

	public final String name;

	public final IEventDispatcher owner;

	public final Object[] params;

	public final int id;

	public boolean consumed;

	private ActivityBase mContext;

	public Event(ActivityBase context, String name, IEventDispatcher owner, Object[] params) {
		super();
		this.consumed = false;
		this.name = name;
		this.owner = owner;
		this.params = params;
		this.id = context.getNewEventId();
		this.mContext = context;
	}

	public Event(ActivityBase context, String name, IEventDispatcher owner) {
		// params stays null here, unlike emit(name), which passes an empty array.
		this(context, name, owner, null);
	}

	public ActivityBase getContext() {
		return this.mContext;
	}
}

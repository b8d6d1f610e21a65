/*
 * Generic EventObject whose source is typed as T, so listeners read it through getEventSource
 * without casting.
 */
package com.solvavan.rremote.alert.event;

import java.util.EventObject;

public class AbstractEventObject<T> extends EventObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Constructs a prototypical Event.
	 * 
	 * @param object The object on which the Event initially occurred.
	 * @exception IllegalArgumentException if object is null.
	 */
	public AbstractEventObject(T object) {
		super(object);
	} 
	
	public T getEventSource(){
		// The unchecked cast holds because the only constructor stores a T.
		return (T)getSource();
	}
}

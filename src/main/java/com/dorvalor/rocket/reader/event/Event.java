/*
 * Contract for events delivered through dispatchOn, which takes the listener as a plain Object
 * rather than as T.
 */
package com.dorvalor.rocket.reader.event;

public interface Event<T> {

	void dispatchOn(Object listener);
}

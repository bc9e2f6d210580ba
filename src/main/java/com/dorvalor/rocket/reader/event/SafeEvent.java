package com.dorvalor.rocket.reader.event;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Event for listeners of type T: dispatchOn hands it to a listener of that type and passes over
 * any other, so a dispatcher can offer every event to all its listeners.
 */
public abstract class SafeEvent<T> implements Event<T> {

	/**
	 * Found once per event object, when it is made.
	 */
	private final Class<?> listenerType = listenerType();

	@SuppressWarnings("unchecked")
	@Override
	public final void dispatchOn(Object listener) {
		if (listenerType.isInstance(listener)) {
			dispatchSafely((T) listener);
		}
	}

	public abstract void dispatchSafely(T listener);

	/** The T that the concrete event class gives SafeEvent. */
	private Class<?> listenerType() {
		Class<?> type = getClass();
		// Walks up to the class that extends SafeEvent directly, so a subclass of an event still
		// finds T.
		while (type.getSuperclass() != SafeEvent.class) {
			type = type.getSuperclass();
		}
		Type argument = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
		// T must be a plain class in that extends clause; a type variable or a parameterized type
		// fails this cast.
		return (Class<?>) argument;
	}
}

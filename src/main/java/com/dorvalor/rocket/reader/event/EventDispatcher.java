package com.dorvalor.rocket.reader.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the reader's models: keeps listeners and offers each dispatched event to all of them;
 * a {@link SafeEvent} reaches only the listeners of its type.
 */
public class EventDispatcher {

	private final List<Object> listeners = new ArrayList<Object>();

	public void addEventListener(Object listener) {
		// A listener added twice hears each event twice; remove drops one entry per call.
		listeners.add(listener);
	}

	public void removeEventListener(Object listener) {
		listeners.remove(listener);
	}

	public void dispatch(Event<?> event) {
		// A copy, so a listener may add or remove listeners while the event goes round.
		for (Object listener : new ArrayList<Object>(listeners)) {
			event.dispatchOn(listener);
		}
	}
}

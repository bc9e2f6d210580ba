package com.dorvalor.rocket.reader.model;

import com.dorvalor.rocket.reader.event.EventDispatcher;
import com.dorvalor.rocket.reader.event.SafeEvent;

/**
 * Counts the pages being loaded or decoded now and tells its listeners each new count, so a
 * screen can show that loading goes on.
 */
public class DecodingProgressModel extends EventDispatcher {

	private int currentlyDecoding;

	public void increase() {
		currentlyDecoding++;
		dispatchChanged();
	}

	/**
	 * Each decrease should match an increase so the count is back at 0 when loading ends.
	 */
	public void decrease() {
		currentlyDecoding--;
		dispatchChanged();
	}

	private void dispatchChanged() {
		// Copied so every listener hears this change's count, even if one of them changes it
		// during the dispatch.
		final int count = currentlyDecoding;
		dispatch(new SafeEvent<DecodingProgressListener>() {
			@Override
			public void dispatchSafely(DecodingProgressListener listener) {
				listener.decodingProgressChanged(count);
			}
		});
	}

	public interface DecodingProgressListener {
		void decodingProgressChanged(int currentlyDecoding);
	}
}

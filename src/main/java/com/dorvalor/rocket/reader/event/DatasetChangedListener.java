/*
 * Listener that receives the argument-free notification sent by DatasetChangedEvent.
 */
package com.dorvalor.rocket.reader.event;

public interface DatasetChangedListener {

	void datasetChanged();
}

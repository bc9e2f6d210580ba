/*
 * Event that carries no data and calls datasetChanged on the listener it is dispatched to.
 */
package com.dorvalor.rocket.reader.event;

public class DatasetChangedEvent extends SafeEvent<DatasetChangedListener> {

	@Override
	public void dispatchSafely(DatasetChangedListener listener) {
		listener.datasetChanged();
	}
}

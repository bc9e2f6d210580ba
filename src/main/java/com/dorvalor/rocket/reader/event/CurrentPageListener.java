/*
 * Callback for page changes, with its nested event. The event keeps the Page given at construction
 * and passes that same object to currentPageChanged on each dispatch.
 */
package com.dorvalor.rocket.reader.event;

import com.dorvalor.rocket.reader.view.Page;

public interface CurrentPageListener {

	void currentPageChanged(Page page);
	
	public class CurrentPageChangedEvent extends SafeEvent<CurrentPageListener> {

		private final Page page;
		
		public CurrentPageChangedEvent(Page page) {
			super();
			this.page = page;
		}

		@Override
		public void dispatchSafely(CurrentPageListener listener) {
			listener.currentPageChanged(page);
		}

	}
	
}

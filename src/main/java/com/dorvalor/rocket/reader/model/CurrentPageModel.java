/*
 * Holds the current Page and sends a CurrentPageChangedEvent through the inherited dispatch when
 * the page changes.
 */
package com.dorvalor.rocket.reader.model;

import com.dorvalor.rocket.reader.event.CurrentPageListener;
import com.dorvalor.rocket.reader.event.EventDispatcher;
import com.dorvalor.rocket.reader.view.Page;

public class CurrentPageModel extends EventDispatcher {

	private Page currentPage;

	public void setCurrentPage(Page currentPage) {
		// While no page is stored, every call dispatches, even a repeated null; once a page is
		// stored, only a value not equal to it dispatches, and that includes null.
		if (this.currentPage == null || !this.currentPage.equals(currentPage)) {
			this.currentPage = currentPage;
			dispatch(new CurrentPageListener.CurrentPageChangedEvent(this.currentPage));
		}
	}
}

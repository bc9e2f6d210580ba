package com.dorvalor.rocket.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * List that refreshes when pulled down past its header and, once load-more is enabled, loads
 * more when pulled up past its footer; the listener is told which, and the screen stops the
 * header or footer when its load is done. The pulling is the served PullToRefresh list's.
 */
public class XListView extends PullToRefreshListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Off by default until enabled here, the list then shows only the pull-down header.
	 */
	public void setPullLoadEnable(boolean enable) {
		setPullLoadEnable(this, enable);
	}

	public void setXListViewListener(IXListViewListener listener) {
		setOnRefreshListener(XListView.<ListView>refreshListener(listener));
	}

	public void stopRefresh() {
		stop(this, Mode.PULL_FROM_START);
	}

	public void stopLoadMore() {
		stop(this, Mode.PULL_FROM_END);
	}

	/** Shown under the pull-down header's text as the time of the last refresh. */
	public void setRefreshTime(String time) {
		getLoadingLayoutProxy(true, false).setLastUpdatedLabel(time);
	}

	public static void setPullLoadEnable(PullToRefreshBase<?> view, boolean enable) {
		// Disabling load-more leaves pull-down only; BOTH adds the pull-up footer.
		view.setMode(enable ? Mode.BOTH : Mode.PULL_FROM_START);
	}

	/**
	 * Pull from the start means refresh, pull from the end means load more.
	 */
	public static <T extends View> OnRefreshListener2<T> refreshListener(final IXListViewListener listener) {
		return new OnRefreshListener2<T>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<T> refreshView) {
				listener.onRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<T> refreshView) {
				listener.onLoadMore();
			}
		};
	}

	/** Ends the running refresh if it was started by a pull from the given end. */
	public static void stop(PullToRefreshBase<?> view, Mode from) {
		// Checking the mode keeps stopRefresh from ending a running load-more, and the reverse;
		// with no refresh running nothing happens.
		if (view.isRefreshing() && view.getCurrentMode() == from) {
			view.onRefreshComplete();
		}
	}
}

/*
 * Pull-to-refresh expandable list: the adapter and group expansion go to the inner
 * ExpandableListView, while load-more, the listener and stopping reuse XListView's static helpers,
 * so both lists behave alike.
 */
package com.dorvalor.rocket.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

/**
 * Expandable list (comments with their replies) that refreshes and loads more when pulled, like
 * {@link XListView}.
 */
public class EXListview extends PullToRefreshExpandableListView {

	public interface IXListViewListener extends XListView.IXListViewListener {
	}

	public EXListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ExpandableListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public boolean expandGroup(int groupPos) {
		return getRefreshableView().expandGroup(groupPos);
	}

	/**
	 * Enabled allows pulls from both ends; disabled leaves only the pull from the top.
	 */
	public void setPullLoadEnable(boolean enable) {
		XListView.setPullLoadEnable(this, enable);
	}

	public void setXListViewListener(IXListViewListener listener) {
		setOnRefreshListener(XListView.<ExpandableListView>refreshListener(listener));
	}

	/**
	 * Ends the refresh only when it was started by a pull from the top, so a running load-more is
	 * left alone.
	 */
	public void stopRefresh() {
		XListView.stop(this, Mode.PULL_FROM_START);
	}

	public void stopLoadMore() {
		XListView.stop(this, Mode.PULL_FROM_END);
	}

	public void setRefreshTime(String time) {
		getLoadingLayoutProxy(true, false).setLastUpdatedLabel(time);
	}
}

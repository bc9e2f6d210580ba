package com.dorvalor.rocket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.PrefsUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Comment list that refreshes when pulled down past its header, which shows when the comments
 * were last brought up to date. The pulling is the served PullToRefresh list's; footers go on
 * the list inside it.
 */
public class RefreshableListView extends PullToRefreshListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		// Adapts the library's callback to this one, handing the listener this view rather than
		// the library's base type.
		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				listener.onRefresh(RefreshableListView.this);
			}
		});
	}

	public void completeRefreshing() {
		onRefreshComplete();
	}

	/** Shows the time of the last comment update (kept in the preferences) in the header. */
	public void handleUpdateTime() {
		// Reads the stored time on each call, so call it after the new update time is saved.
		getLoadingLayoutProxy().setLastUpdatedLabel(
				getContext().getString(R.string.last_update_time, PrefsUtil.getCommentUpdateTime()));
	}

	public void addFooterView(View v) {
		// Footers go on the inner ListView that the pull wrapper holds, and the counts below come
		// from it too.
		getRefreshableView().addFooterView(v);
	}

	public boolean removeFooterView(View v) {
		return getRefreshableView().removeFooterView(v);
	}

	public int getFooterViewsCount() {
		return getRefreshableView().getFooterViewsCount();
	}

	public int getHeaderViewsCount() {
		return getRefreshableView().getHeaderViewsCount();
	}
}

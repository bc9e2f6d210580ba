package com.dorvalor.rocket.view.waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * Waterfall list: header views across the top, then the adapter's items in two columns, each
 * item under the column that is shorter so far. Pulled down past the top it refreshes; with
 * load-more enabled, pulled up past the end it loads more (the pulling is the served
 * PullToRefresh's). Items are made again whenever the adapter's data changes.
 */
public class XListView extends PullToRefreshScrollView {

	/**
	 * Has the same callbacks as the list version, so one listener type serves both.
	 */
	public interface IXListViewListener extends com.dorvalor.rocket.listview.XListView.IXListViewListener {
	}

	private static final int COLUMNS = 2;

	/** The header views, then the row of columns. */
	private final LinearLayout mContent;
	private final LinearLayout[] mColumns = new LinearLayout[COLUMNS];
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any data change rebuilds every column from scratch.
			fillColumns();
		}

		@Override
		public void onInvalidated() {
			fillColumns();
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContent = new LinearLayout(context);
		mContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		for (int i = 0; i < COLUMNS; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 gives each column an equal share of the row.
			row.addView(mColumns[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		mContent.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		getRefreshableView().addView(mContent, ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT);
	}

	/** Width of one column: half the view's width, or of the screen before layout. */
	public int getColumnWidth() {
		// Before the first layout getWidth() is 0, so the screen width is used instead. 720 px
		// gives 360 per column.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return width / COLUMNS;
	}

	public void addHeaderView(View v) {
		// Inserts before the last child, the row of columns, so headers stay above it in the order
		// they were added.
		mContent.addView(v, mContent.getChildCount() - 1);
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter so its changes stop rebuilding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillColumns();
	}

	public void setPullLoadEnable(boolean enable) {
		com.dorvalor.rocket.listview.XListView.setPullLoadEnable(this, enable);
	}

	public void setXListViewListener(IXListViewListener listener) {
		setOnRefreshListener(com.dorvalor.rocket.listview.XListView.<ScrollView>refreshListener(listener));
	}

	/** Ends the running refresh or load-more; both end when their data has come. */
	public void stopRefresh() {
		onRefreshComplete();
	}

	private void fillColumns() {
		int[] heights = new int[COLUMNS];
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		if (mAdapter == null) {
			return;
		}
		// Items are measured at column width now, before layout, so their heights can choose the
		// column.
		int widthSpec = MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Ties go to the lower index, so the first item lands in the left column.
			int shortest = 0;
			for (int c = 1; c < COLUMNS; c++) {
				if (heights[c] < heights[shortest]) {
					shortest = c;
				}
			}
			// There is no convert view: the columns were just emptied, so each item is made fresh.
			View item = mAdapter.getView(i, null, mColumns[shortest]);
			item.measure(widthSpec, heightSpec);
			heights[shortest] += item.getMeasuredHeight();
			mColumns[shortest].addView(item);
		}
	}
}

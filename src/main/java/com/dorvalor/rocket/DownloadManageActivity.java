/*
 * Lists the albums that have downloaded episodes, through a CursorLoader on AlbumContentProvider
 * shown by a SimpleCursorAdapter. Tapping an album opens its download manager. The loader owns the
 * cursor: it is handed to the adapter when loaded and taken back on reset.
 */
package com.dorvalor.rocket;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvalor.rocket.db.AlbumContentProvider;

/**
 * 下载管理：列出有下载章节（download_status>0）的漫画，点击一部进入它的下载管理
 * （AlbumDownloadManagerActivity）。
 */
public class DownloadManageActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private SimpleCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manage_layout);
		initActionbar(true, R.string.download_manage);
		ListView list = (ListView) findViewById(R.id.download_album_list);
		list.setEmptyView(findViewById(R.id.empty_tv));
		// Flag 0 leaves requerying to the loader; the adapter needs an _id column, which the query
		// selects.
		mAdapter = new SimpleCursorAdapter(this, R.layout.item_searchhistory, null,
				new String[] { "_name" }, new int[] { R.id.text_item_searchhistory }, 0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An album qualifies when any of its episodes has a download_status above 0; the most
		// recently read album comes first.
		return new CursorLoader(this, AlbumContentProvider.CONTENT_URI,
				new String[] { "_id", "album_id", "_name" },
				"album_id in (select album_id from episode where download_status>0)", null,
				"last_read_time desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		// No header is added to the list, so the click position is the cursor row.
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, AlbumDownloadManagerActivity.class);
		// album_id is read as a long and passed as its decimal string.
		intent.putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_ID,
				String.valueOf(cursor.getLong(cursor.getColumnIndex("album_id"))));
		intent.putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_NAME,
				cursor.getString(cursor.getColumnIndex("_name")));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}

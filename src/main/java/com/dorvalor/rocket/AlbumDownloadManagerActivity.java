/*
 * Lists the downloaded or queued episodes of one album, lets the user start, pause, resume, read
 * or delete them, and keeps the action-bar menu in step with the download state. A CursorLoader
 * feeds the list adapter, and each load rebuilds mDataSelected, a selection list whose index
 * matches the cursor position. Broadcasts from the download and delete services either close the
 * delete progress dialog or schedule updateMenuState, which queries status counts off the UI
 * thread and then retitles the menu. Whether a tap acts on an episode or toggles its checkbox
 * depends on the static currentMenuState, which is reset to the initial mode in onDestroy.
 */
package com.dorvalor.rocket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.receiver.AbstractEpisodeRecieiver;
import com.dorvalor.rocket.service.DeleteDownloadService;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

// Download status values: 1 running, 2 waiting, 3 paused, 4 failed, 5 finished.
public class AlbumDownloadManagerActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = AlbumDownloadManagerActivity.class
			.getSimpleName();

	/**
	 * The two menu modes: in the initial mode taps start, pause or open episodes, and in edit mode
	 * they toggle selection for deletion.
	 */
	private static final int INITIALIZE_MODE = 1;
	private static final int EDIT_MODE = 2;

	/**
	 * Static, so the adapter (a static nested class) can read it in bindView, and the value
	 * outlives a single activity instance until onDestroy resets it.
	 */
	private static volatile int currentMenuState = INITIALIZE_MODE;

	/**
	 * Intent extra keys; the same keys are reused when allStart passes the album to the download
	 * service.
	 */
	public static final String EXTRA_ALBUM_ID = "album_id";
	public static final String EXTRA_ALBUM_NAME = "album_name";
	public static final String EXTRA_FROM_NOTIFICATION = "is_from_notification";
	private static final int LOADER_ID = 0;
	/**
	 * Created and registered in onResume and unregistered in onPause, so broadcasts are only
	 * handled while the activity is resumed.
	 */
	private EpisodeTaskReceiver mReceiver;

	/**
	 * Splits incoming actions into two groups: the delete results close the progress dialog, and
	 * every other registered task action triggers a menu refresh.
	 */
	public class EpisodeTaskReceiver extends AbstractEpisodeRecieiver {

		private final String Receiver_TAG = EpisodeTaskReceiver.class
				.getSimpleName();

		@Override
		public void handleAction(Context ontext, Intent intent) {
			DebugUtil.logVerbose(Receiver_TAG, "episode task onReceive");
			String action = intent.getAction();
			DebugUtil.logVerbose(Receiver_TAG, "receive action==" + action);
			// Both the cancelled and the finished delete end the blocking progress dialog opened
			// by deleteSelectedEpisode.
			if ("delete_canceled_action".equals(action)) {
				dismissProgressDialog();
			} else if ("delete_finished_action".equals(action)) {
				dismissProgressDialog();
			} else {
				// Removing any pending run before posting means a burst of progress broadcasts
				// queues one refresh at a time, not one per broadcast.
				updateMenuHandler.removeCallbacks(updateMenuTask);
				updateMenuHandler.post(updateMenuTask);
			}
		}
	}

	private ListView mListView;
	private TextView headerTv;
	private CustomizeCursorAdapter mAdapter;

	/**
	 * One entry per loader row, in the same order as the cursor, so
	 * mDataSelected.get(cursorPosition) is that row's checkbox state; it is rebuilt, with all
	 * entries cleared, on every load.
	 */
	private CopyOnWriteArrayList<BooleanWrapper> mDataSelected;
	

	/**
	 * Delete bar, shown only in edit mode; clicking it deletes the selected episodes.
	 */
	private View deleteDownloadView;

	private String mAlbumId;
	private String mAlbumName;

	/**
	 * Delete progress dialog, created lazily on first use and reused for later deletes.
	 */
	private ProgressDialog pb;
	/**
	 * When the screen was opened from a notification, the reader is started with
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean isFromPush = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// A first back press is consumed here so the close can use the slide-right animation;
		// repeated key events fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "AlbumDownloadManagerActivity=====onCreate");
		setContentView(R.layout.album_download_manage_layout);
		setActionBarLayout(R.layout.actionbar_title,
				getResources().getString(R.string.download_manage));

		// The album id arrives as a string but must hold a number, because allStart and allPause
		// parse it with Long.parseLong and Integer.parseInt.
		mAlbumId = getIntent().getStringExtra(EXTRA_ALBUM_ID);
		mAlbumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
		isFromPush = getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION,
				false);
		DebugUtil.logVerbose(TAG, "album id=" + mAlbumId);
		mListView = (ListView) findViewById(R.id.lv);
		// The header takes list position 0, which is why onItemClick skips position 0 and
		// subtracts one to reach the cursor row.
		headerTv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.download_manager_list_header, mListView, false);
		headerTv.setText(mAlbumName);
		mListView.addHeaderView(headerTv);
		deleteDownloadView = findViewById(R.id.delete_album_lv);
		deleteDownloadView.setOnClickListener(this);
		mDataSelected = new CopyOnWriteArrayList<BooleanWrapper>();
		// Starts with no cursor; onLoadFinished swaps in the real one once the loader delivers.
		mAdapter = new CustomizeCursorAdapter(this, null, 0, mDataSelected);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The menu runnable and handler are created after initLoader, so they exist before
		// onResume registers the receiver that posts them.
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);

		updateMenuTask = new Runnable() {

			@Override
			public void run() {
				updateMenuState();
			}
		};
		updateMenuHandler = new Handler();
	}
	@Override
	protected void onResume() {
		super.onResume();
		DebugUtil.logVerbose(TAG, "onResume()");
		// Two delete results plus the download task events; any action not named in the receiver's
		// delete checks lands in its menu-refresh branch.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("delete_canceled_action");
		intentFilter.addAction("delete_finished_action");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.failed");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.paused");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.start.failed");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.started");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.finished");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.downloading");
		intentFilter.addAction("com.dorvalor.rocket.receiver.task.padding");
		mReceiver = new EpisodeTaskReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume so the receiver is never left registered while the
		// activity is paused.
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Rows with status above 0 only, sorted by status and then by _order, so running episodes
		// come first, then waiting, paused, failed and finished, each group in episode order.
		Loader<Cursor> loader = new CursorLoader(this,
				EpisodeContentProvider.CONTENT_URI,
				EpisodeContentProvider.Projection,
				"album_id=? and download_status>?",
				new String[] { mAlbumId, String.valueOf(0) },
				"download_status asc,_order asc");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// The cursor is swapped in before the selection list is rebuilt, so the rebuilt list has
		// exactly cursor.getCount() entries.
		mAdapter.swapCursor(cursor);
		mDataSelected.clear();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Each wrapper starts unselected, so any selection is dropped whenever the data
			// reloads.
			BooleanWrapper wrapper = new BooleanWrapper();
			wrapper.episodeId = cursor.getLong(cursor
					.getColumnIndex("eid"));
			mDataSelected.add(wrapper);
			cursor.moveToNext();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		mAdapter.swapCursor(null);
	}

	private MenuItem operationMenu;
	private MenuItem modeMenu;
	/**
	 * Results of the last updateMenuState query, written on the background thread and read on the
	 * UI thread, hence volatile.
	 */
	private volatile boolean hasRunning = false;
	private volatile boolean allPaused = true;
	private volatile boolean allFinished = true;
	/**
	 * Set when the user agrees to pause everything in order to enter edit mode; edit mode is
	 * entered by the first refresh that finds nothing running.
	 */
	private volatile boolean isToEnterEditModeAllPauseRequest = false;
	/**
	 * Keeps the pause title showing "pausing" across refreshes until a refresh finds no running or
	 * waiting episode.
	 */
	private volatile boolean isAllPauseRequest = false;
	private Handler updateMenuHandler;
	private Runnable updateMenuTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DebugUtil.logVerbose(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.album_download_menu, menu);
		operationMenu = menu.findItem(R.id.menu_operation);
		modeMenu = menu.findItem(R.id.menu_mode);

		// Called only after both menu items are looked up, because the refresh writes to
		// operationMenu.
		updateMenuState();
		return super.onCreateOptionsMenu(menu);
	}

	private void updateMenuState() {
		DebugUtil.logVerbose(TAG, "updateMenuState");

		// Does nothing in edit mode, where the operation item stands for select or unselect all
		// rather than start or pause.
		if (currentMenuState == INITIALIZE_MODE) {
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... albumId) {
					// 是否有正在下载先查正在下载？

					Cursor runningCursor = getContentResolver()
							.query(EpisodeContentProvider.CONTENT_URI,
									EpisodeContentProvider.Projection,
									"album_id=? and (download_status=1 or download_status=2)",
									new String[] { albumId[0] },
									"download_status asc");

					// Three outcomes checked in order: any status 1 or 2 row means running;
					// otherwise any status 3 or 4 row means all paused; otherwise everything left
					// is finished (or there are no rows).
					if (runningCursor.getCount() > 0) {
						hasRunning = true;
						allPaused = false;
						allFinished = false;
						runningCursor.close();
					} else {
						runningCursor.close();
						runningCursor = getContentResolver()
								.query(EpisodeContentProvider.CONTENT_URI,
										EpisodeContentProvider.Projection,
										"album_id=? and (download_status=3 or download_status=4 )",
										new String[] { albumId[0] },
										"download_status asc");
						// Failed episodes (4) count as paused here, so "start all" also retries
						// them.
						if (runningCursor.getCount() > 0) {
							hasRunning = false;
							allPaused = true;
							allFinished = false;
						} else {
							hasRunning = false;
							allPaused = false;
							allFinished = true;
						}
						runningCursor.close();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					super.onPostExecute(v);
					DebugUtil.logVerbose(TAG, "hasRunning==" + hasRunning
							+ "allPaused==" + allPaused + "allFinished=="
							+ allFinished);
					// Runs on the UI thread. Example: one row running and a pause-all pending
					// shows "pausing"; once it stops and a paused row remains, the title becomes
					// "start all", the pending flag clears, and a deferred edit-mode request is
					// carried out.
					if (hasRunning) {
						operationMenu.setVisible(true);
						operationMenu.setTitle(R.string.download_all_pause);
						if (isAllPauseRequest) {
							operationMenu
									.setTitle(R.string.download_all_pausing);
						}
					} else if (allPaused) {
						operationMenu.setVisible(true);
						operationMenu.setTitle(R.string.download_all_start);
						isAllPauseRequest = false;
						if (isToEnterEditModeAllPauseRequest) {
							enterEditMode();
							isToEnterEditModeAllPauseRequest = false;
						}
					} else if (allFinished) {
						// With nothing left to start or pause, the operation item is hidden.
						operationMenu.setVisible(false);
					}

				}

			}.execute(mAlbumId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentMenuState == INITIALIZE_MODE) {
			if (item.getItemId() == R.id.menu_operation) {
				// The current title doubles as the state: only the exact "pause all" or "start
				// all" strings trigger an action, so taps while it reads "pausing" or "starting"
				// are ignored.
				if (getString(R.string.download_all_pause).equals(
						operationMenu.getTitle())) {
					allPause();
				} else if (getString(R.string.download_all_start).equals(
						operationMenu.getTitle())) {
					allStart();
				}
			} else if (item.getItemId() == R.id.menu_mode) {
				// Uses the last refresh result; editing is only entered directly when nothing was
				// running, otherwise the user is asked to pause everything first.
				if (hasRunning) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.edit_mode_tips));
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is set before the pause request so the refresh that
									// follows the pause broadcast enters edit mode.
									isToEnterEditModeAllPauseRequest = true;
									allPause();
								}
							});
					builder.setNegativeButton(getString(R.string.cancel), null);
					AlertDialog dialog = builder.create();
					dialog.show();

				} else {
					enterEditMode();
				}
			}
		} else if (currentMenuState == EDIT_MODE) {
			if (item.getItemId() == R.id.menu_operation) {
				// The title tells the next action: "select all" selects every row and then the
				// title flips to "unselect all".
				if (getString(R.string.download_all_selected).equals(
						operationMenu.getTitle())) {
					selectAll();
				} else {
					unSelectAll();
				}

			} else if (item.getItemId() == R.id.menu_mode) {
				// Leaving edit mode resets the static state before updateMenuState, which only
				// runs in the initial mode, then hides the delete bar and rebinds rows back to
				// status icons.
				modeMenu.setTitle(R.string.download_mode_edit);
				currentMenuState = INITIALIZE_MODE;
				updateMenuState();
				hideDeleteView();
				mAdapter.notifyDataSetChanged();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Changing the mode and then notifying the adapter makes bindView redraw every state icon as a
	 * checkbox.
	 */
	private void enterEditMode() {
		modeMenu.setTitle(R.string.download_mode_finish);
		operationMenu.setTitle(R.string.download_all_selected);
		operationMenu.setVisible(true);
		currentMenuState = EDIT_MODE;
		showDeleteView();
		mAdapter.notifyDataSetChanged();
	}

	private void hideDeleteView() {
		deleteDownloadView.setVisibility(View.GONE);
	}

	private void showDeleteView() {
		deleteDownloadView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears every wrapper and rebinds so the checkboxes reflect it; the title returns to "select
	 * all".
	 */
	private void unSelectAll() {
		for (BooleanWrapper wrapper : mDataSelected) {
			wrapper.isSelected = false;
		}
		operationMenu.setTitle(R.string.download_all_selected);
		mAdapter.notifyDataSetChanged();
	}

	private void selectAll() {
		for (BooleanWrapper wrapper : mDataSelected) {
			wrapper.isSelected = true;
		}
		operationMenu.setTitle(R.string.download_all_unselected);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects every episode of the album with status 1 to 4 (running, waiting, paused, failed) in
	 * episode order and sends them to the download service in one resume intent.
	 */
	private synchronized void allStart() {
		new AsyncTask<Long, Void, Void>() {

			@Override
			protected Void doInBackground(Long... albumId) {
				Cursor cursor = getContentResolver()
						.query(EpisodeContentProvider.CONTENT_URI,
								null,
								"album_id=? and download_status>0 and download_status < 5",
								new String[] { String.valueOf(albumId[0]) },
								"_order asc");
				ArrayList<EpisodeEntity> albums = new ArrayList<EpisodeEntity>();
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// Loads each full episode row by eid from the "episode" table; rows that
						// do not parse to an entity are left out of the list.
						Cursor episodeCursor = DbService
								.query(CartoonApplication.mGlobalApplicationContext,
										"episode",
										null,
										"eid="
												+ cursor.getInt(cursor
														.getColumnIndex("eid")),
										null, null);
						episodeCursor.moveToFirst();
						EpisodeEntity mEpisodeEntity = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						if (mEpisodeEntity != null) {
							albums.add(mEpisodeEntity);
						}
						episodeCursor.close();
						cursor.moveToNext();
					}
					// The intent is sent only when the query returned at least one row.
					Intent intent = new Intent(
							"com.dorvalor.rocket.resume.multiple.task");
					intent.putExtra(
							"add_task_episode_array",
							albums);
					// The album id extra is sent as an int, unlike the string extra this activity
					// receives.
					intent.putExtra(EXTRA_ALBUM_ID,
							Integer.parseInt(mAlbumId));
					intent.putExtra(EXTRA_ALBUM_NAME, mAlbumName);
					startService(intent);
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Showing "starting" makes the title match neither start nor pause, so extra taps
				// do nothing until the next refresh retitles it.
				operationMenu.setTitle(getString(R.string.download_all_starting));
			}

		}.execute(Long.parseLong(mAlbumId));
	}

	/**
	 * Sends a pause-all for this single album; the title stays "pausing" until a refresh triggered
	 * by a service broadcast finds nothing running.
	 */
	private synchronized void allPause() {
		operationMenu.setTitle(getString(R.string.download_all_pausing));
		isAllPauseRequest = true;

		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction("com.dorvalor.roket.pause.all.task");
		// The service takes a list of album ids; here it always holds just this album.
		ArrayList<Integer> albumIds = new ArrayList<Integer>(1);
		albumIds.add(Integer.parseInt(mAlbumId));
		intent.putExtra("pause_task_album",
				albumIds);
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		// Three click sources: the delete bar, a row's state icon, and any other view, which must
		// carry a ViewHolder as its tag.
		if (v == deleteDownloadView) {
			deleteSelectedEpisode();
		} else if (v.getId() == R.id.dowload_state_iv) {
			DebugUtil.logVerbose(TAG, "onclick state iv");
			Cursor cursor = mAdapter.getCursor();
			// The icon's tag is its cursor position, set in newView and refreshed in bindView.
			int position = (Integer) v.getTag();
			if (currentMenuState == INITIALIZE_MODE) {
				cursor.moveToPosition(position);
				int status = cursor.getInt(cursor
						.getColumnIndex("download_status"));
				long episodeId = cursor.getLong(cursor
						.getColumnIndex("eid"));
				Cursor episodeCursor = DbService.query(
						CartoonApplication.mGlobalApplicationContext,
						"episode", null, "eid=" + episodeId, null, null);
				// Paused or failed episodes are resumed and running ones paused; tapping the icon
				// of a waiting or finished episode does nothing.
				if (status == 4 || status == 3) {
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.resume.task");
						intent.putExtra(
								"add_task_episode",
								episode);
						startService(intent);
					}
				} else if (status == 1) {
					DebugUtil.logVerbose(TAG, "status view clicked running");
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.pause.task");
						intent.putExtra(
								"pause_task_episode",
								episode);
						startService(intent);
					}
				}
				episodeCursor.close();
			} else if (currentMenuState == EDIT_MODE) {
				// In edit mode the icon is a checkbox; its new selected state is copied into the
				// wrapper at the same cursor position.
				v.setSelected(!v.isSelected());
				mDataSelected.get(position).isSelected = v.isSelected();
			}
		} else {
			DebugUtil.logVerbose(TAG, "viewholder  clicked");
			// Row clicks reach the cursor position through the holder's state icon tag.
			ViewHolder holder = (ViewHolder) v.getTag();
			int position = (Integer) holder.stateIv.getTag();
			if (currentMenuState == INITIALIZE_MODE) {
				Cursor cursor = mAdapter.getCursor();
				int itemPosition = (Integer) holder.stateIv.getTag();
				cursor.moveToPosition(itemPosition);
				int status = cursor.getInt(cursor
						.getColumnIndex("download_status"));
				long episodeId = cursor.getLong(cursor
						.getColumnIndex("eid"));
				Cursor episodeCursor = DbService.query(
						CartoonApplication.mGlobalApplicationContext,
						"episode", null, "eid=" + episodeId, null, null);
				// Unlike an icon tap, a row tap on a finished episode opens it for reading.
				if (status == 5) {
					long albumId = cursor.getLong(cursor
							.getColumnIndex("album_id"));
					navigateToReadPage(episodeId, albumId);
				} else if (status == 1) {
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.pause.task");
						intent.putExtra(
								"pause_task_episode",
								episode);
						startService(intent);
					}
				} else if (status == 4 || status == 3) {
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.resume.task");
						intent.putExtra(
								"add_task_episode",
								episode);
						startService(intent);
					}
				}
				episodeCursor.close();
			} else {
				holder.stateIv.setSelected(!holder.stateIv.isSelected());
				mDataSelected.get(position).isSelected = holder.stateIv
						.isSelected();
			}
		}
	}

	/**
	 * Looks up the album row to get its name for the reader; if no album row matches, nothing is
	 * opened.
	 */
	private void navigateToReadPage(long episodeId, long albumId) {
		Cursor albumIdCursor = DbService.query(
				CartoonApplication.mGlobalApplicationContext,
				"album", null, "album_id=" + albumId, null, null);
		AlbumEntity mAlbum = null;
		if (albumIdCursor.moveToFirst()) {
			mAlbum = AlbumEntity.parseCursor(albumIdCursor);
		}
		albumIdCursor.close();
		if (mAlbum != null) {
			navigateToReaderActivity(episodeId, mAlbum.name);
		}
	}

	private void navigateToReaderActivity(long episodeId, String albumName) {
		Intent intent = new Intent();
		// Without an SD card the reader is not started and a notice screen is shown instead.
		if (!DorvalorStorageManager.isSdcardAvailable()) {
			intent.setClass(this, SdcardNotAvailableActivity.class);
			startActivity(intent);
		} else {
			int orientation = PrefsUtil.getReadOrentation();// 获取阅读模式

			intent.putExtra("read_episodeid",
					episodeId);
			intent.putExtra("read_album_name",
					albumName);
			// Only when launched from a notification, so an existing reader in the task is cleared
			// rather than stacked.
			if (isFromPush) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// Orientation preference 0 selects the vertical reader; any other value selects the
			// page-swiping reader.
			if (orientation == 0) {
				intent.setClass(getApplicationContext(),
						VerticalReaderActivity.class);
			} else {
				intent.setClass(getApplicationContext(),
						PortraitViewPagerModeActivity.class);
			}

			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reset so the next instance of this screen starts in the initial mode, since the field is
		// static.
		currentMenuState = INITIALIZE_MODE;
		dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		if (pb != null && pb.isShowing()) {
			pb.dismiss();
		}
	}

	/**
	 * Requires at least one selected row; with none, only a toast is shown and no service is
	 * started.
	 */
	private void deleteSelectedEpisode() {
		boolean hasSelected = false;
		for (BooleanWrapper wrapper : mDataSelected) {
			if (wrapper.isSelected) {
				hasSelected = true;
				break;
			}
		}
		if (!hasSelected) {
			showToastNoSelected();
		} else {
			showProgressDialog();
			startDeleteService();
		}
	}

	private void startDeleteService() {
		Intent intent = new Intent(this, DeleteDownloadService.class);
		intent.setAction("com.dorvalor.rocket.delete.episodes");
		ArrayList<Integer> deleteList = new ArrayList<Integer>();
		for (BooleanWrapper wrapper : mDataSelected) {
			if (wrapper.isSelected) {
				// Episode ids are stored as long but sent as ints, as the integer list extra
				// requires.
				deleteList.add((int) wrapper.episodeId);
			}
		}
		intent.putIntegerArrayListExtra("episodes_extra",
				deleteList);
		startService(intent);
	}

	private void showProgressDialog() {
		// Built once on first delete and reused afterwards.
		if (pb == null) {
			initializePb();
		}
		pb.show();
	}

	private void initializePb() {
		pb = new ProgressDialog(this);
		pb.setMessage(getString(R.string.delete_processing));
		pb.setCanceledOnTouchOutside(false);
		pb.setCancelable(false);
		// The dialog cannot be dismissed by back or an outside touch; this button asks the delete
		// service to cancel, and the service's cancelled broadcast closes the dialog through the
		// receiver.
		pb.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pauseDelete();
					}
				});
	}

	/**
	 * Sends the cancel action to the delete service.
	 */
	public void pauseDelete() {
		Intent intent = new Intent(this, DeleteDownloadService.class);
		intent.setAction("com.dorvalor.rocket.cancel.delete");
		startService(intent);
	}

	private void showToastNoSelected() {
		Toast.makeText(this, R.string.delete_no_selcted, Toast.LENGTH_SHORT)
				.show();
	}

	public void receiveEpisodeStateChange() {

	}

	/**
	 * Binds each loader row to a download item view; what the state icon shows depends on
	 * currentMenuState.
	 */
	private static class CustomizeCursorAdapter extends CursorAdapter {

		private AlbumDownloadManagerActivity mContext;
		private CopyOnWriteArrayList<BooleanWrapper> mDataSelected;

		public CustomizeCursorAdapter(Context context, Cursor c, int flags,
				CopyOnWriteArrayList<BooleanWrapper> dataSelected) {
			super(context, c, flags);
			// The context must be this activity, since it is cast here.
			mContext = (AlbumDownloadManagerActivity) context;
			mDataSelected = dataSelected;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.orderTv.setText(context.getString(R.string.episode_name,
					cursor.getInt(cursor
							.getColumnIndex("_order"))));
			// Progress is shown as a percentage out of 100.
			viewHolder.pb.setMax(100);
			// The tag has to be reset on every bind because recycled views move to other cursor
			// positions.
			viewHolder.stateIv.setTag(cursor.getPosition());
			long totalBytes = cursor
					.getLong(cursor
							.getColumnIndex("download_size"));
			long currentBytes = cursor
					.getLong(cursor
							.getColumnIndex("_currentBytes"));
			DebugUtil.logVerbose(TAG, "total bytes==" + totalBytes);
			DebugUtil.logVerbose(TAG, "currentBytes==" + currentBytes);
			// Bytes shown in megabytes with one decimal: 5,242,880 of 10,485,760 bytes gives "5.0"
			// of "10.0".
			String strTotalBytes = String.format("%.1f", totalBytes
					/ (1024.0 * 1024.0));
			String strCurrentBytes = String.format("%.1f", currentBytes
					/ (1024.0 * 1024.0));
			// The same example gives 5,242,880*100/10,485,760 = 50; a total of 0 shows 0 instead
			// of dividing by zero.
			if (totalBytes > 0) {
				int process = (int) (currentBytes * 100 / totalBytes);
				viewHolder.pb.setProgress(process);
			} else {
				viewHolder.pb.setProgress(0);
			}
			int status = cursor.getInt(cursor
					.getColumnIndex("download_status"));
			// In edit mode the icon becomes a checkbox, its checked state taken from mDataSelected
			// at this position; the status text is still shown.
			if (currentMenuState == EDIT_MODE) {
				viewHolder.stateIv
						.setBackgroundResource(R.drawable.album_shelves_cb_selector);
				if (mDataSelected.get(cursor.getPosition()).isSelected) {
					viewHolder.stateIv.setSelected(true);
				} else {
					viewHolder.stateIv.setSelected(false);
				}
				if (status == 2) {
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_padding));
				} else if (status == 3) {
					viewHolder.downloadStatusTv.setText(context.getString(
							R.string.download_paused, strCurrentBytes,
							strTotalBytes));

				} else if (status == 4) {
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_error));
				} else if (status == 1) {
					viewHolder.downloadStatusTv.setText(context.getString(
							R.string.download_running, strCurrentBytes,
							strTotalBytes));
				} else if (status == 5) {
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_success));
				}
			} else {
				if (status == 2) {
					viewHolder.stateIv
							.setBackgroundResource(R.drawable.download_padding);
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_padding));
				} else if (status == 3) {
					viewHolder.stateIv
							.setBackgroundResource(R.drawable.download_paused);
					viewHolder.downloadStatusTv.setText(context.getString(
							R.string.download_paused, strCurrentBytes,
							strTotalBytes));
				} else if (status == 4) {
					// Failed episodes reuse the paused icon; only the text differs.
					viewHolder.stateIv
							.setBackgroundResource(R.drawable.download_paused);
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_error));
				} else if (status == 1) {
					viewHolder.stateIv
							.setBackgroundResource(R.drawable.download_running);
					viewHolder.downloadStatusTv.setText(context.getString(
							R.string.download_running, strCurrentBytes,
							strTotalBytes));
				} else if (status == 5) {
					viewHolder.stateIv
							.setBackgroundResource(R.drawable.download_success);
					viewHolder.downloadStatusTv.setText(context
							.getString(R.string.download_success));
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// A null cursor yields no view.
			if (cursor == null) {
				return null;
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.download_item_layout, parent,
					false);
			TextView orderTv = (TextView) view
					.findViewById(R.id.episode_order_tv);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.download_pb);
			TextView downloadStatusTv = (TextView) view
					.findViewById(R.id.download_status_tv);
			ImageView stateIv = (ImageView) view
					.findViewById(R.id.dowload_state_iv);
			ViewHolder holder = new ViewHolder();
			holder.orderTv = orderTv;
			holder.pb = pb;
			holder.downloadStatusTv = downloadStatusTv;
			holder.stateIv = stateIv;
			view.setTag(holder);
			// The holder is stored in the row's tag and the cursor position in the icon's tag;
			// click handlers read both.
			holder.stateIv.setTag(cursor.getPosition());
			return view;
		}

	}

	/**
	 * Caches the row's child views so bindView avoids repeated lookups.
	 */
	private static class ViewHolder {
		public TextView orderTv;
		public ImageView stateIv;
		public ProgressBar pb;
		public TextView downloadStatusTv;
	}

	/**
	 * Selection flag for one row, identified by its episode id.
	 */
	private static class BooleanWrapper {
		public boolean isSelected;
		public long episodeId;

		/**
		 * Equality compares only episodeId and ignores the selection flag.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null && (o instanceof BooleanWrapper)) {
				BooleanWrapper another = (BooleanWrapper) o;
				if (another.episodeId == this.episodeId) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// The id is truncated to int, consistent with equals since equal ids give equal
			// hashes.
			return (int) episodeId;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DebugUtil.logVerbose(TAG, "on itemclick");
		// Position 0 is the header, so only later positions map to cursor rows.
		if (position > 0) {
			Cursor cursor = mAdapter.getCursor();
			if (currentMenuState == INITIALIZE_MODE) {
				// Subtracts one for the header. Example: list position 3 is cursor row 2.
				cursor.moveToPosition(position - 1);
				int status = cursor.getInt(cursor
						.getColumnIndex("download_status"));
				long episodeId = cursor.getLong(cursor
						.getColumnIndex("eid"));
				Cursor episodeCursor = DbService.query(
						CartoonApplication.mGlobalApplicationContext,
						"episode", null, "eid=" + episodeId, null, null);
				if (status == 4 || status == 3) {
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.resume.task");
						intent.putExtra(
								"add_task_episode",
								episode);
						startService(intent);
					}
				} else if (status == 1) {
					if (episodeCursor.moveToFirst()) {
						EpisodeEntity episode = EpisodeEntity
								.parseEpisodeEntity(episodeCursor);
						Intent intent = new Intent(
								"com.dorvalor.rocket.pause.task");
						intent.putExtra(
								"pause_task_episode",
								episode);
						startService(intent);
					}
				} else if (status == 5) {
					long albumId = cursor.getLong(cursor
							.getColumnIndex("album_id"));
					navigateToReadPage(episodeId, albumId);
				}
				episodeCursor.close();
			} else if (currentMenuState == EDIT_MODE) {
				// The toggled state is stored in the wrapper, and the adapter is notified so
				// bindView redraws from mDataSelected.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.stateIv.setSelected(!holder.stateIv.isSelected());
				mDataSelected.get(position - 1).isSelected = holder.stateIv
						.isSelected();
				mAdapter.notifyDataSetChanged();
			}
		}

	}
}

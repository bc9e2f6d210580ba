/*
 * Holds the metadata of one episode, built either from a server JSON object or from the current
 * row of the "episode" table, and written back through saveEpisode or updateEpisode. Page files
 * are found through a config.json array kept in the work directory that DorvalorStorageManager
 * gives for eid. downloadConfigFile fetches that array from onlineUrl. parseConfigFile reads one
 * name from it, and getLocalFile and getOnlineUrl resolve that name against the directory or the
 * base URL. Both return null until config.json is on disk. Equality and hashing depend on eid
 * alone.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dorvalor.rocket.CartoonApplication;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeEntity implements Serializable {

	/**
	 * 序列化版本号,请不要修改
	 */
	private static final long serialVersionUID = 8810242161886078092L;

	private static final String TAG = DebugUtil.makeTag(EpisodeEntity.class);

	public static final int GROUP_TYPE = 1;
	public static final int SINGLE_TYPE = 2;
	public static final int EXTRA_TYPE = 3;

	/** 所属作品id */
	public long workId;
	/** 资源名 */
	public String name;
	/** 是否付费 */
	public int habit;
	/** 资源的下载路径 */
	public String zipUrl;
	/** 所属专辑id */
	public long albumId;
	/** 资源总页数 */
	public int page;
	/** 资源id */
	public long eid;
	/** 类型 */
	public int type;
	/** 是否解锁 */
	public int unLock;
	/** 顺序号 */
	public int orderNumber;
	/** 单页漫画地址 */
	public String onlineUrl;
	/** 单页漫画地址的基地址 */
	public String pageBaseUrl;
	/** 所属作品的类别 */
	public int workType;
	/** 价格 */
	public int price;
	/** 文件大小 */
	public long size;
	/** 下载状态 */
	public int downloadState = 0;
	/** 选中状态 */
	public boolean isSelected = false;
	public int isHeaderOrFooter = 0;

	/** 已经下载大小 */
	public long downloadedSize;
	/** 上次阅读页 */
	public int lastReadPage;

	/**
	 * 解析json数据
	 */
	public static EpisodeEntity parseEpisodeEntity(JSONObject json)
			throws JSONException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		EpisodeEntity episode = new EpisodeEntity();
		// Each getter throws JSONException when its key is missing or cannot be converted, so a
		// half-filled entity is never returned. The server key "id" fills eid, and "url" fills
		// zipUrl.
		episode.albumId = json.getInt("albumId");
		episode.habit = json.getInt("habit");
		episode.eid = json.getLong("id");
		episode.name = json.getString("name");
		episode.onlineUrl = json.getString("onlineUrl");
		episode.orderNumber = json.getInt("orderNumber");
		episode.page = json.getInt("page");
		episode.price = json.getInt("price");
		episode.size = json.getLong("size");
		episode.type = json.getInt("type");
		episode.workId = json.getLong("workId");
		episode.workType = json.getInt("workType");
		episode.zipUrl = json.getString("url");
		episode.unLock = json.getInt("unLock");
		episode.orderNumber = json.getInt("orderNumber");
		return episode;

	}

	/**
	 * 解析游标
	 */
	public static EpisodeEntity parseEpisodeEntity(Cursor cursor) {
		// Reads only the row the cursor already points at, so the caller must position it first,
		// as updateEpisode does with moveToFirst. A null or empty cursor yields null. The
		// "pagebaseurl" column fills onlineUrl, and price and type are not read, so they stay 0.
		EpisodeEntity entity = null;
		if (cursor != null && cursor.getCount() > 0) {
			entity = new EpisodeEntity();

			entity.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
			entity.eid = cursor.getLong(cursor.getColumnIndex("eid"));
			entity.workId = cursor.getLong(cursor.getColumnIndex("worke_id"));
			entity.habit = cursor.getInt(cursor.getColumnIndex("habit"));
			entity.orderNumber = cursor.getInt(cursor.getColumnIndex("_order"));
			entity.page = cursor.getInt(cursor.getColumnIndex("pages"));
			entity.workType = cursor.getInt(cursor.getColumnIndex("work_type"));
			entity.unLock = cursor.getInt(cursor.getColumnIndex("unLock"));
			entity.orderNumber = cursor.getInt(cursor.getColumnIndex("_order"));
			entity.name = cursor.getString(cursor.getColumnIndex("name"));
			entity.lastReadPage = cursor.getInt(cursor
					.getColumnIndex("last_read_page"));
			entity.downloadState = cursor.getInt(cursor
					.getColumnIndex("download_status"));
			entity.downloadedSize = cursor.getLong(cursor
					.getColumnIndex("download_progress"));
			entity.size = cursor.getLong(cursor
					.getColumnIndex("download_size"));
			entity.onlineUrl = cursor.getString(cursor
					.getColumnIndex("pagebaseurl"));
			entity.zipUrl = cursor.getString(cursor.getColumnIndex("zipurl"));
		}

		return entity;
	}

	/**
	 * 更新数据库，只更新服务器端的数据，其余的不变
	 */
	public static void updateEpisode(Context context, EpisodeEntity episode,
			ContentValues values) {
		// values comes from the caller and may hold earlier keys, so it is emptied before only the
		// server-side columns are put.
		values.clear();
		Cursor cursor = DbService.query(
				CartoonApplication.mGlobalApplicationContext, "episode",
				null, "eid=" + episode.eid, null, null);

		// Nothing is written when no row has this eid. habit, work_type, price and unLock always
		// take the new values, but zipurl and pagebaseurl are filled only when the stored value is
		// empty, so a URL already saved survives the update.
		if (cursor.moveToFirst()) {
			EpisodeEntity oldEpisodeEntity = EpisodeEntity
					.parseEpisodeEntity(cursor);
			values.put("habit", episode.habit);
			values.put("work_type", episode.workType);
			values.put("price", episode.price);
			values.put("unLock", episode.unLock);

			if (TextUtils.isEmpty(oldEpisodeEntity.zipUrl)) {
				values.put("zipurl", episode.zipUrl);
			}

			if (TextUtils.isEmpty(oldEpisodeEntity.onlineUrl)) {
				values.put("pagebaseurl", episode.onlineUrl);
			}

			DbService.update(CartoonApplication.mGlobalApplicationContext,
					"episode", values, "eid="
							+ episode.eid, null);
		}

		cursor.close();
	}

	/**
	 * 删除记录
	 * 
	 */
	public static void deleteEpisode(Context context, EpisodeEntity episode) {
		// Rows are matched by eid only; every other field of the entity is ignored.
		DbService.delete(CartoonApplication.mGlobalApplicationContext,
				"episode", "eid=" + episode.eid, null);
	}

	public static void saveEpisode(Context context, EpisodeEntity episode,
			ContentValues values) {
		// Clears the reused values, then maps each stored field to its column, including worke_id,
		// which parseEpisodeEntity(Cursor) reads back under the same name.
		values.clear();
		values.put("album_id", episode.albumId);
		values.put("eid", episode.eid);
		values.put("worke_id", episode.workId);
		values.put("habit", episode.habit);
		values.put("work_type", episode.workType);
		values.put("unLock", episode.unLock);
		values.put("_order", episode.orderNumber);
		values.put("download_size", episode.size);
		values.put("pages", episode.page);
		values.put("price", episode.price);
		values.put("name", episode.name);
		values.put("zipurl", episode.zipUrl);
		values.put("pagebaseurl", episode.onlineUrl);

		File workDir = DorvalorStorageManager.getWorkDir(episode.eid);
		// A work directory whose config.json names a first page that exists on disk counts as
		// already downloaded, so the byte counters are set from size.
		if (workDir != null && workDir.exists()
				&& episode.getLocalFile(0) != null
				&& episode.getLocalFile(0).exists()) {
			// 本地文件已存在，记为已下载完成
			values.put("download_status", 5);
			values.put("_currentBytes", episode.size);
			values.put("download_progress", 100);
			values.put("_lastbytes", episode.size);
		}

		DbService.save(context, "episode", values);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds the 64-bit eid into an int. eid 5 gives 31 + 5 = 36, and eid 4294967297 gives
		// (int)(4294967297 ^ 1) = 0, so 31. This matches equals, which also compares only eid.
		int result = prime + (int) (eid ^ (eid >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		// Compares exact classes, so a subclass instance never equals an EpisodeEntity with the
		// same eid.
		if (getClass() != obj.getClass()) {
			return false;
		}

		EpisodeEntity other = (EpisodeEntity) obj;

		return this.eid == other.eid;
	}

	@Override
	public String toString() {
		return "EpisodeEntity [name=" + name + ", orderNumber=" + orderNumber
				+ "]";
	}

	/**
	 * 获取本地文件对象
	 * */
	public File getLocalFile(int index) {
		File dir;
		File configFile;

		// Looks up entry index of config.json and names a file in the same directory. It returns
		// null if the directory or config.json is missing or the entry cannot be read.
		dir = DorvalorStorageManager.getWorkDir(eid);
		if (dir.exists()) {
			configFile = new File(dir, "config.json");
			if (configFile.exists()) {
				String configFileName = parseConfigFile(configFile, index);
				if (configFileName != null) {
					return new File(dir, configFileName);
				}
			}
		}
		return null;
	}

	/**
	 * 获取在线路径
	 * **/
	public String getOnlineUrl(int index) {
		File dir;
		File configFile;

		dir = DorvalorStorageManager.getWorkDir(eid);
		if (dir.exists()) {
			configFile = new File(dir, "config.json");
			if (configFile.exists()) {
				String configFileName = parseConfigFile(configFile, index);
				// Joins the base and the entry name with exactly one separator. Base "a/b" and
				// entry "3.jpg" give "a/b/3.jpg" when File.separator is "/".
				if (onlineUrl.endsWith(File.separator)) {
					return onlineUrl + configFileName;
				} else {
					return onlineUrl + File.separator + configFileName;
				}
			}
		}
		return null;
	}

	public String parseConfigFile(File file, int index) {
		DebugUtil.logVerbose(TAG, "parseConfigFile(File file)");
		String result = null;

		// Copies the whole array into a list and returns the entry at index. For
		// ["1.jpg","2.jpg"], index 1 gives "2.jpg", while index 2 throws inside the try and gives
		// null.
		List<String> list = new ArrayList<String>();
		String configFileContentString = FileUtils.getFileContent(file);

		try {
			JSONArray configFileJsonArray = new JSONArray(
					configFileContentString);
			int configFileJsonArrayLength = configFileJsonArray.length();

			DebugUtil.logVerbose(TAG,
					toString() + " configure file size=="
							+ configFileJsonArrayLength);
			DebugUtil.logVerbose(TAG, toString() + " page size==" + page);

			for (int i = 0; i < configFileJsonArrayLength; i++) {
				list.add(configFileJsonArray.getString(i));
			}

			result = list.get(index);
		} catch (JSONException e) {
			// Content that does not parse deletes config.json, so it has to be downloaded again.
			// Other failures, such as an out-of-range index, leave the file in place.
			file.delete();
			result = null;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/*
	 * 判断json文件获取是否完整
	 * */
	public boolean parseConfigFile(File file) {
		DebugUtil.logVerbose(TAG, "parseConfigFile(File file)");
		// Gives false, and deletes the file, only when its content does not parse as a JSON array;
		// an empty array still counts as complete.
		boolean result = true;

		List<String> list = new ArrayList<String>();
		String configFileContentString = FileUtils.getFileContent(file);

		try {
			JSONArray configFileJsonArray = new JSONArray(
					configFileContentString);
			int configFileJsonArrayLength = configFileJsonArray.length();

			for (int i = 0; i < configFileJsonArrayLength; i++) {
				list.add(configFileJsonArray.getString(i));
			}
		} catch (JSONException e) {
			file.delete();
			result = false;
		}

		return result;
	}

	/**
	 * 下载配置文件
	 */
	public boolean downloadConfigFile() {
		DebugUtil.logVerbose(TAG, "downloadCofigFile()");

		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		File setPathFile = null;
		boolean result = false;

		File dir = DorvalorStorageManager.getWorkDir(eid);
		// Creates the work directory first, because FileOutputStream fails when the parent folder
		// is missing.
		dir.mkdirs();
		setPathFile = new File(dir, "config.json");
		try {
			final URL url;
			if (onlineUrl.endsWith(File.separator)) {
				url = new URL(onlineUrl + "config.json");
			} else {
				url = new URL(onlineUrl + File.separator + "config.json");
			}
			urlConnection = (HttpURLConnection) url.openConnection();

			in = new BufferedInputStream(urlConnection.getInputStream(), 64 * 128);
			out = new BufferedOutputStream(new FileOutputStream(setPathFile),
					64 * 128);

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			result = true;
		} catch (final IOException e) {
			result = false;

			DebugUtil.logError(TAG, e.toString(), e);
			// Removes the partly written config.json so no truncated array is left for
			// parseConfigFile.
			setPathFile.delete();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}

			// Closing out flushes the buffered bytes into config.json; errors from close are
			// ignored.
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}

		return result;
	}

}

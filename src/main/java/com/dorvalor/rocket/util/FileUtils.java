package com.dorvalor.rocket.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the JSON cache files of the home screens, reading and writing text files,
 * copying, deleting and measuring files and folders.
 */
public class FileUtils {

	private static final String TAG = DebugUtil.makeTag(FileUtils.class);

	private static final String HOME_JSON_DIR = "home_json";

	/**
	 * The cache file of one home screen's JSON, named by the screen's index; null without a
	 * context.
	 */
	public static File getHomeJsonFile(Context context, int index) {
		// Index 3 gives home_json/3.json in the app's files folder.
		return getHomeJsonFile(context, String.valueOf(index));
	}

	/**
	 * The cache file of one home screen's JSON, named by the screen's name; null without a
	 * context.
	 */
	public static File getHomeJsonFile(Context context, String name) {
		if (context == null) {
			return null;
		}
		// The folder is created on first use.
		File dir = new File(context.getFilesDir(), HOME_JSON_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name + ".json");
	}

	/**
	 * The whole file as UTF-8 text, or null when it is absent or unreadable.
	 */
	public static String getFileContent(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Sized from the file's length when it is opened.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			// read may return fewer bytes than asked, so loop until the buffer is full or the file
			// ends; only the bytes read are decoded.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			DebugUtil.logWarn(TAG, "getFileContent " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Replaces the file's content with the text in UTF-8; nothing is written for null text or file.
	 */
	public static void writeToFile(String content, File file) {
		if (content == null || file == null) {
			return;
		}
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// Overwrites any existing content rather than appending.
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			DebugUtil.logWarn(TAG, "writeToFile " + file, e);
		} finally {
			close(out);
		}
	}

	/**
	 * Copies in 8 KB chunks and overwrites the target; failures reach the caller, and both streams
	 * are closed either way.
	 */
	public static void copyFile(File source, File target) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void deleteByPath(String path) {
		if (path == null) {
			return;
		}
		delete(new File(path));
	}

	private static void delete(File file) {
		// Null for a plain file or a missing path, which are simply deleted. Children go first
		// because a folder is deleted only when it is empty; failures are silent.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * The file at the given path under the app's internal files folder.
	 */
	public static File getFileOnInternalStorage(Context context, String path) {
		// Only builds the path; nothing is created.
		return new File(context.getFilesDir(), path);
	}

	/**
	 * Bytes taken by the file, or by the folder with all it holds; 0 for a missing path.
	 */
	public static long getFolderSize(String path) {
		if (path == null) {
			return 0;
		}
		return size(new File(path));
	}

	private static long size(File file) {
		// Null for a plain file, whose length counts, and for a missing path, whose length is 0.
		// Folders add only the sizes of what they hold.
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long total = 0;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}

	/**
	 * Close errors are dropped so they never replace the result or an earlier exception.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}

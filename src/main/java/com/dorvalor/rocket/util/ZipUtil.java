/*
 * Extracts zip archives into a directory and packs a file or folder into a zip. Both unzip
 * variants send each entry's destination through checkInside, which compares canonical paths and
 * throws IOException for any entry that would resolve outside the destination. zip walks folders
 * recursively through addFileToZip and addFolderToZip, which call each other and build entry names
 * by joining parent folder names with the platform separator.
 */
package com.dorvalor.rocket.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

	/**
	 * Reads entries in sequence. Each inner read loop ends at the end of the current entry, and
	 * then getNextEntry moves to the next one. Closing zis at the end also closes the caller's
	 * stream.
	 */
	public static void unzip(InputStream zipFile, File destDir) throws IOException {
		Log.i("ZipUtil", "unzip,destDir-->" + destDir);
		ZipInputStream zis = new ZipInputStream(zipFile);
		FileOutputStream fos = null;

		ZipEntry entry = zis.getNextEntry();
		while (entry != null) {
			// Called for every entry; after the first, mkdirs finds the directory already present
			// and changes nothing.
			destDir.mkdirs();
			if (!entry.isDirectory()) {
				File target = checkInside(destDir, new File(destDir, entry.getName()));
				target.getParentFile().mkdirs();
				target.createNewFile();
				fos = new FileOutputStream(target);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = zis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			} else {
				// directory entry names end with a separator; strip it
				String name = entry.getName();
				name = name.substring(0, name.length() - 1);
				File target = checkInside(destDir, new File(destDir, name));
				target.mkdir();
			}
			entry = zis.getNextEntry();
		}
		zis.close();
		Log.i("ZipUtil", "done");

	}

	/**
	 * Reads entries through ZipFile and creates the destination directory first if it is missing.
	 */
	public static void unzip(File sourceZipFile, File destinationDir) throws IOException {
		Log.e("ziputil", "source-->" + sourceZipFile.getAbsolutePath() + ",dest--->" + destinationDir.getAbsolutePath());
		String folderPath = destinationDir.getAbsolutePath();
		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}
		// Failures after this point, including rejected paths, are logged and rethrown as
		// IOException; zf itself is never closed.
		ZipFile zf = new ZipFile(sourceZipFile);
		try {
			byte[] buffer = new byte[4096];
			for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				InputStream in = zf.getInputStream(entry);
				BufferedInputStream bis = new BufferedInputStream(in);
				// Both branches use the entry name unchanged. The test only decides whether the
				// parts around the first dot are logged: a.png logs a, png and a.png.
				boolean isStorresFile = entry.getName().endsWith(".zip") || entry.getName().endsWith(".json");
				String name = "";
				int offset = entry.getName().indexOf(".");
				if (!isStorresFile && offset != -1) {
					name = entry.getName();
					Log.e("tag", entry.getName().substring(0, offset));
					Log.e("tag", entry.getName().substring(offset+1));
					Log.e("tag", name);
				} else {
					name = entry.getName();
				}
				String str = folderPath + File.separator + name;
				// The path is built from the absolute destination and the raw entry name, then
				// checked, so a name such as ../x is rejected before any file is created.
				File file = checkInside(destinationDir, new File(str));
				if (entry.isDirectory()) {
					file.mkdirs();
					bis.close();
					continue;
				}
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				OutputStream out = new FileOutputStream(file);
				int realLength;
				while ((realLength = bis.read(buffer)) > 0) {
					out.write(buffer, 0, realLength);
				}
				bis.close();
				out.close();
			}

		} catch (Exception e) {
			Log.i("ziputil", "error", e);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	private static File checkInside(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops sibling directories with a shared prefix: with base
		// /data/out, /data/output/x fails because it does not start with /data/out/. The base path
		// itself is accepted through the equality test.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target dir: " + target.getPath());
		}
		return target;
	}

	/**
	 * A folder's own name is left out, so zipping dir with a.txt and sub/b.txt gives the entries
	 * a.txt and sub/b.txt, and empty folders add no entries. Exceptions while writing are logged
	 * rather than thrown; only a failure in close propagates.
	 */
	public static void zip(File sourceFileOrFolder, File desZipFile) throws IOException {
		desZipFile.getParentFile().mkdirs();
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(desZipFile)));

			if (sourceFileOrFolder.isDirectory()) {
				for (File file : sourceFileOrFolder.listFiles()) {
					addFileToZip("", file, zos);
				}
			} else {
				addFileToZip("", sourceFileOrFolder, zos);
			}
		} catch (Exception e) {
			Log.i("ziputil", "error", e);
		} finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	private static void addFolderToZip(String path, File source, ZipOutputStream zos) throws IOException {
		for (File file : source.listFiles()) {
			// An empty path marks the top level, so the folder name is used alone and gets no
			// leading separator.
			if (path.equals("")) {
				addFileToZip(source.getName(), file, zos);
			} else {
				addFileToZip(path + File.separator + source.getName(), file, zos);
			}
		}
	}

	private static void addFileToZip(String path, File source, ZipOutputStream zos) throws IOException {
		if (source.isDirectory()) {
			addFolderToZip(path, source, zos);
		} else {
			byte[] buffer = new byte[4096];
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
			// Entry names are joined with File.separator, which is / on Android.
			String name = path + File.separator + source.getName();
			if (path.equals("")) {
				name = source.getName();
			}
			zos.putNextEntry(new ZipEntry(name));
			int realLength;
			while ((realLength = bis.read(buffer)) != -1) {
				zos.write(buffer, 0, realLength);
			}
			zos.flush();
			bis.close();
		}
	}
}

/*
 * Frees storage by deleting the oldest entries in the works root directory. Entries are sorted by
 * last-modified time, oldest first, and the first batch of that list is removed through
 * FileUtils.deleteByPath.
 */
package com.dorvalor.rocket.util;

import com.dorvalor.rocket.download.DorvalorStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageClearUtil {
	
	public static void clear() {
		File root = new File(DorvalorStorageManager.getStorageManager().worksRootDir);
		if(!root.exists()) return;
		File[] albums = root.listFiles();
		if(albums != null) {
			List<File> filelist = new ArrayList<File>();
			final Comparator<File> comparator = new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					long i = ((File) lhs).lastModified() - ((File) rhs).lastModified();
					return i < 0 ? -1 : (i > 0 ? 1 : 0);
				}
			};
			for (File file : albums) {
				filelist.add(file);
			}
			Collections.sort(filelist, comparator);
			
			// More than 50 entries removes exactly 50; otherwise half is removed, rounded down, so
			// 40 entries lose 20 and 1 entry loses none.
			int clearNum = filelist.size(); 
			if(clearNum > 50) {
				clearNum = 50;
			} else {
				clearNum = clearNum / 2;
			}
			for (int i = 0; i < clearNum; i ++) {
				File file = filelist.get(i);
				FileUtils.deleteByPath(file.getAbsolutePath());
			}
		}
	}
}

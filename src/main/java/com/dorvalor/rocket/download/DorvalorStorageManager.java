package com.dorvalor.rocket.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;

import java.io.File;

/**
 * Class for managing which partition Downloads database is stored,
 * directories where downloaded files are stored and ensuring that there is enough space for
 * new downloads.
 */
public final class DorvalorStorageManager {

	/**
	 * Below 5 MB (5,242,880 bytes) free, writing is refused with STORAGE_SPACE_INSUFFICIENT.
	 */
	private static final int DOWNLOAD_DATADIR_LOWSPACE_THRESHOLD = 5*1024*1024;
	
	/**
	 * Free space is checked only after about every 10 MB reported, so a write may go up to 10 MB
	 * past the last check.
	 */
	private static final int FREQUENCY_OF_CHECKS_ON_SPACE_AVAILABILITY = 10*1024*1024;
	
	/**
	 * Read once when the class loads; a later change of storage location does not update it.
	 */
	public static final String SDCARD = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String ROOT_DIR = "YQD";
	
	public static final String APP_DEFAULT_DIR_ONSDCARD = SDCARD + File.separator + ROOT_DIR;
	
	public static final String DOWNLOAD_ROOT_DIR_SUFFIX = File.separator+"download"+File.separator;
	
	public static final String WORKS_ROOT_DIR_SUFFIX = File.separator+"contents"+File.separator;
	
	private static long bytesDownloadedSinceLastCheckOnSpace = 0;
	
	private static DorvalorStorageManager mStorageManager;
	private DorvalorStorageManager(){
	}
	/**
	 * Lazy singleton; the root directories stay null until initStorage is called.
	 */
	public static synchronized DorvalorStorageManager getStorageManager(){
		if(mStorageManager==null)
			mStorageManager = new DorvalorStorageManager();
		return mStorageManager;
	}
	
	/**
	 * download root
	 */
	public String downloadRootDir;
	
	/**
	 * works root
	 */
	public String worksRootDir;
	
	/**
	 * current root dir
	 */
	public String currentRootDir;

    /**
     * Dereferences the singleton directly, so getStorageManager and initStorage must have run
     * first, or this throws or yields a path starting with "null".
     */
    public static File getWorkDir(long eid){
        File file = new File(mStorageManager.worksRootDir+eid);
        return file;
    }
    
    public static File getDownloadDir(long eid){
        File file = new File(mStorageManager.downloadRootDir + eid);
        return file;
    }
	
	
	/**
	 * Checks whether the external storage is mounted
	 * 
	 * @return true if it is !
	 */
	public static boolean isSdcardAvailable() {
		String sdcardState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(sdcardState);
	}
	
	public static void resetBytesDownloadedSinceLastCheckOnSpace(){
		bytesDownloadedSinceLastCheckOnSpace = 0;
	}
	
	/**
	 * Not synchronized; concurrent downloads sharing this counter may lose increments, which only
	 * delays the next space check.
	 */
	private static void incrementBytesDownloadedSinceLastCheckOnSpace(long val){
		bytesDownloadedSinceLastCheckOnSpace  += val; 
	}

	/**
	 * checks whether there is enough space to write
	 * a file of size 'fileSize' to the dir whose path, 'path', is passed in.
	 * @param configInternalDownloadDataDir - is set 'true' if 'path' represents 
	 * the internal download dir of a package. If false, path represents a path
	 * in the external storage.
	 * @param context
	 * @param fileSize - the max size of file that is going to be written to file
	 * @throws StorageException - if there is not enough space on the filesystem
	 * rooted at 'path' to write a file of size 'fileSize'  
	 */
	public static void verifySpaceBeforeWritingToFile(boolean configInternalDownloadDataDir,
			Context context, long fileSize) throws StorageException{
		// fileSize is added to the running total. For example, four calls of 3 MB reach 12 MB,
		// trigger one check and reset the total to zero.
		incrementBytesDownloadedSinceLastCheckOnSpace(fileSize);
		if(bytesDownloadedSinceLastCheckOnSpace >= FREQUENCY_OF_CHECKS_ON_SPACE_AVAILABILITY) {
			resetBytesDownloadedSinceLastCheckOnSpace();
			File root = null;
			if(configInternalDownloadDataDir) {
				// getDir prefixes "app_" to the name and makes the folder if needed; only its file
				// system matters for the free-space reading.
				root = context.getDir("download", Context.MODE_PRIVATE);
			} else {
				root = new File(mStorageManager.currentRootDir);
			}
			long availableBytes = 
				getAvailableBytesInFileSystemAtGivenRoot(root);
			if(availableBytes < DOWNLOAD_DATADIR_LOWSPACE_THRESHOLD) {
				throw new StorageException(StorageException.STORAGE_SPACE_INSUFFICIENT, 
						"there is only " + availableBytes 
						+ "bytes avaliable on the path:" + root.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Checks the amount of space available in the file system rooted at 'root'
	 * @param root - the root folder of the filesystem to checked on
	 * @return avaliable space (in bytes) on the filesystem rooted at 'path'
	 */
	public static long getAvailableBytesInFileSystemAtGivenRoot(File root) {
        StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        // For example, with 4096-byte blocks and 1004 free, this gives (1004-4)*4096 = 4,096,000
        // bytes.
        long available = stat.getBlockSize() * availableBlocks;
        DebugUtil.logVerbose("StorageManager",
        		"available space (in bytes) in filesystem rooted at: " + 
        		root.getPath() + " is: " + available);
        return available;
	}
	
	/**
	 * Must run before any path is built; both subdirectory paths end in a separator, so an episode
	 * id can be appended directly.
	 */
	public void initStorage(Context context){
	    currentRootDir = PrefsUtil.getDownloadRootDir();
	    downloadRootDir = currentRootDir + DOWNLOAD_ROOT_DIR_SUFFIX;
	    worksRootDir = currentRootDir + WORKS_ROOT_DIR_SUFFIX;
	}
	
}

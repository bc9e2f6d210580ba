package com.dorvalor.rocket.download;

/**
 * raise the exception
    a. the sdcard is not mounted
    b. the path has been delete
    c. there is no enough space*/
public class StorageException extends Exception {
	private static final long serialVersionUID = 2158989904999294563L;

    /**
     * disk full
     */
    public static final int STORAGE_SPACE_INSUFFICIENT = 1;
    
    /**
     * the filePath has been changed when downloading
     */
    public static final int STORAGE_LOCATION_CHANGED = 2;
    
    /**
     * the zip file has been deleted while downloading
     */
    public static final int STORAGE_FILE_DELETED = 3;
    
    /**
     * other reason
     */
    public static final int STOARGE_ERROR_UNKONWN = 4;
    
    /**
     * external storeage not mounted
     */
    public static final int EXTERNAL_STORAGE_UNMOUNTED = 5;
    
    
    /**
     * error code
     */
    public int errorCode;
    
    /**
     * The error code should be one of the constants above, so callers can tell the storage failure
     * kinds apart.
     */
    public StorageException(int _errorCode,String msg){
        super(msg);
        errorCode = _errorCode;
    }
    
    public StorageException(int errorCode, String msg,Throwable throwable){
        super(msg,throwable);
        this.errorCode = errorCode;
    }
}

package com.dorvalor.rocket.download;

/**
 * Raised to indicate that the current request should be stopped immediately.
 */
public class StopRequestException extends Exception{
	
	private static final long serialVersionUID = 992767965005662291L;

    /**
     * Status the download should end in when this exception stops it.
     */
    public int finalStatus;
    
    public StopRequestException(int _finalStatus,String msg){
        super(msg);
        finalStatus = _finalStatus;
    }
    
    public StopRequestException(int _finalStatus,String msg,Throwable throwable){
        super(msg,throwable);
        finalStatus = _finalStatus;
    }
}

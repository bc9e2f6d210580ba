/*
 * Holds the app id, version code and download URL that UpdateTask parses.
 */
package com.dorvalor.pay.event;

public class UpdateTaskSuccessEvent {
    public String appId;
    public int versionCode;
    public String downloadUrl;
}

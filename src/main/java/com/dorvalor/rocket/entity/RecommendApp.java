/*
 * A serializable record of one recommended app, filled from a server JSON object by
 * parseJsonObject.
 */
package com.dorvalor.rocket.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class RecommendApp implements Serializable {
    
    
    private static final long serialVersionUID = 100000L;
    
    public int id;
    
    public String name;
    
    public String provider;
    
    public String desc;
    
    public String downloadUrl;
    
    public String iconUrl;
    
    public String coverUrl;
    
    public String slides;
    
    public long createTimeInMillons;
    
    public String packageName;
    
    public long apkSize;
    
    public int versionNumber;
    
    public int orderNum;
    
    
    public static void parseJsonObject(JSONObject jo, RecommendApp item) {
        if (null == item) {
            item = new RecommendApp();
        }
        
        // Fills the given item in place, with 0 or an empty string for missing keys. Several JSON
        // keys differ from the field names: "apk" fills downloadUrl, "icon" fills iconUrl, "cover"
        // fills coverUrl, "size" fills apkSize, "createTime" fills createTimeInMillons and
        // "version" fills versionNumber. slides is kept as a raw string.
        item.id = jo.optInt("id", 0);
        item.name = jo.optString("name", "");
        item.provider = jo.optString("provider", "");
        item.desc = jo.optString("desc", "");
        item.downloadUrl = jo.optString("apk", "");
        item.iconUrl = jo.optString("icon", "");
        item.coverUrl = jo.optString("cover", "");
        item.slides = jo.optString("slides", "");
        item.apkSize = jo.optLong("size", 0);
        item.orderNum = jo.optInt("orderNum", 0);
        item.createTimeInMillons = jo.optLong("createTime", 0);
        item.packageName = jo.optString("packageName", "");
        item.versionNumber = jo.optInt("version", 0);
    }
    
}

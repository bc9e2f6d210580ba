/*
 * A serializable slide entry of a recommended app, filled from JSON by parseJsonObject.
 */
package com.dorvalor.rocket.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class RecommendAppSlideItem implements Serializable{

    private static final long serialVersionUID = 1L;
    
    public long id;
    
    public long appid;
    
    public String coverUrl;
    
    public String desc;
    
    public long createTimeInMillons;
    
    public static void parseJsonObject(JSONObject jo, RecommendAppSlideItem item) {
        if(null == item){
            item = new RecommendAppSlideItem();
        }
        
        item.id = jo.optLong("id", 0);
        // The JSON key "appId" fills appid and "cover" fills coverUrl. Missing keys leave 0 or an
        // empty string.
        item.appid = jo.optLong("appId", 0);
        item.coverUrl = jo.optString("cover", "");
        item.desc = jo.optString("desc", "");
        item.createTimeInMillons = jo.optLong("createTime", 0);
    }
    
}

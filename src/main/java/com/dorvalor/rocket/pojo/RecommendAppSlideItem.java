/*
 * Holds a slide entry's ids, cover, description and creation time, filled from a JSON object;
 * parseJsonObject overwrites each field of the passed instance in place and returns nothing.
 */
package com.dorvalor.rocket.pojo;

import java.io.Serializable;

import org.json.JSONObject;

public class RecommendAppSlideItem implements Serializable{
    public int id;
    public int appid;
    public String coverUrl;
    public String desc;
    public long createTimeInMillons;

    public static void parseJsonObject(JSONObject jsonObject, RecommendAppSlideItem reuseItem) {
        if (reuseItem == null) {
            reuseItem = new RecommendAppSlideItem();
        }

        reuseItem.id = jsonObject.optInt("id", 0);
        // Read from the key "appId"; missing keys here and below default to 0 or the empty string.
        reuseItem.appid = jsonObject.optInt("appId", 0);
        reuseItem.coverUrl = jsonObject.optString("cover", "");
        reuseItem.desc = jsonObject.optString("desc", "");
        reuseItem.createTimeInMillons = jsonObject.optLong("createTime", 0);
    }
}

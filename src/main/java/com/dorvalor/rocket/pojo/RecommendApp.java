/*
 * Holds one recommended app's listing details and fills them from a JSON object. parseJsonObject
 * takes the JSON and a target instance, overwrites every public field of that target in place and
 * returns nothing, so the parsed values are seen only through the object passed in.
 */
package com.dorvalor.rocket.pojo;

import java.io.Serializable;

import org.json.JSONObject;

public class RecommendApp implements Serializable {
    public int id;
    public String name;
    public String provider;
    public String desc;
    public String downloadUrl;
    public String iconUrl;
    public String coverUrl;
    public String slides;
    public long apkSize;
    public int orderNum;
    public long createTimeInMillons;
    public String packageName;
    public int versionNumber;

    public static void parseJsonObject(JSONObject jsonObject, RecommendApp reuseItem) {
        if (reuseItem == null) {
            reuseItem = new RecommendApp();
        }

        // Absent keys fall back to 0 for numbers and the empty string for text.
        reuseItem.id = jsonObject.optInt("id", 0);
        reuseItem.name = jsonObject.optString("name", "");
        reuseItem.provider = jsonObject.optString("provider", "");
        reuseItem.desc = jsonObject.optString("desc", "");
        // JSON keys do not always match field names: "apk" fills downloadUrl, "size" apkSize,
        // "createTime" createTimeInMillons and "version" versionNumber.
        reuseItem.downloadUrl = jsonObject.optString("apk", "");
        reuseItem.iconUrl = jsonObject.optString("icon", "");
        reuseItem.coverUrl = jsonObject.optString("cover", "");
        reuseItem.slides = jsonObject.optString("slides", "");
        reuseItem.apkSize = jsonObject.optLong("size", 0);
        reuseItem.orderNum = jsonObject.optInt("orderNum", 0);
        reuseItem.createTimeInMillons = jsonObject.optLong("createTime", 0);
        reuseItem.packageName = jsonObject.optString("packageName", "");
        reuseItem.versionNumber = jsonObject.optInt("version", 0);
    }
}

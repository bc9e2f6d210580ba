/*
 * One tile of the strongly recommended waterfall, parsed from JSON. The parser does not set
 * pic_width and pic_height, so they stay 0 after parsing.
 */
package com.dorvalor.rocket.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class StroglyRecommendWaterfallEntity {
    public int pic_width;
    public int pic_height;
    public int albumId;
    public String name;
    public String descriptions;
    public String coverPic;
    public int updateSize;
    public int popular;
    public String pic;
    
    public static StroglyRecommendWaterfallEntity parseColumnEntity(
			JSONObject json) throws JSONException{
		if(null == json) {
			throw new JSONException("null data");	
		}
		StroglyRecommendWaterfallEntity rc = new StroglyRecommendWaterfallEntity();
		// Every key read here is required: a missing one throws JSONException, and a null object
		// throws as well.
		rc.albumId = json.getInt("albumId");
		rc.name = json.getString("name");
		rc.descriptions = json.getString("descriptions");
		rc.coverPic = json.getString("coverPic");
		rc.updateSize = json.getInt("updateSize");
		rc.popular = json.getInt("popular");
		rc.pic = json.getString("pic");
		return rc;
	}
}

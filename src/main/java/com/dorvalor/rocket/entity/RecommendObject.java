/*
 * A recommended object parsed from a JSON object by parseJsonObject. Its equality and hash depend
 * only on id.
 */
package com.dorvalor.rocket.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐对象
 */
public class RecommendObject {
	
	public static final int ALBUM_TYPE = 0;
	public static final int WEB_TYPE = 1;
	public static final int APP_TYPE = 2;

	public long id;
	
	public long albumId;

	public String picURL;

	public String name;

	public String title;

	public long beginTime;
	
	public long endTime;
	
	public int orderIndex;
	
	public int status;

	public int type;
	
	public String url;		

	public long appId;

	@Override
	public boolean equals(Object o) {
		// Uses instanceof, so an instance of a subclass with the same id also counts as equal.
		if(o!=null && o instanceof RecommendObject){
			RecommendObject item = (RecommendObject)o;
			if(item.id==this.id){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		
		// Truncates the long id: id 4294967303 hashes to 7, the same as id 7. This still agrees
		// with equals.
		return (int)id;
	}

	public static RecommendObject parseJsonObject(JSONObject jo) throws JSONException{
		if(null == jo) {
			throw new JSONException("null data");	
		}
		RecommendObject info = new RecommendObject();
		info.id = jo.getLong("id");
		info.albumId = jo.getLong("albumId");
		info.picURL = jo.getString("pic");
		info.name = jo.getString("name");
		info.title = jo.getString("title");
		// beginTime and endTime are optional and default to 0. The other keys are required and
		// throw JSONException when missing; "pic" fills picURL.
		info.beginTime = jo.optLong("beginTime");
		info.endTime = jo.optLong("endTime");
		info.orderIndex = jo.getInt("orderIndex");
		info.status = jo.getInt("status");
		info.type = jo.getInt("type");
		info.url = jo.getString("url");
		info.appId = jo.getLong("appId");
		return info;
	}
	
}

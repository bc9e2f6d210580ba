/*
 * One recommended-content item parsed from a JSON object. Its identity is its id alone: hashCode
 * and equals use nothing else.
 */
package com.dorvalor.rocket.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendContentEntity {
    
    public int columnId;
    
    public int id;
    
    public int isInuse;
    
    public int orderIndex;
    
    public String pic;
    
    public int targetId;
    
    public int type;
    
    public String name;
    
    public int updateSize;
    
    @Override
    public int hashCode() {
        // Returns id directly, matching equals, which compares only id and the exact class.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecommendContentEntity other = (RecommendContentEntity)obj;
        return this.id == other.id;
    }

    public static RecommendContentEntity parseJsonObject(JSONObject jo) throws JSONException{
        if(null == jo) {
            throw new JSONException("null data"); 
        }
        RecommendContentEntity info = new RecommendContentEntity();
        info.columnId = jo.getInt("columnId");
        info.id = jo.getInt("id");
        info.isInuse = jo.getInt("isInuse");
        info.orderIndex = jo.getInt("orderIndex");
        info.pic = jo.getString("pic");
        info.targetId = jo.getInt("targetId");
        info.type = jo.getInt("type");
        // name is optional and becomes an empty string when absent. Every other key is required,
        // and a missing one throws JSONException.
        info.name = jo.optString("name");
        info.updateSize = jo.getInt("updateSize");
        return info;
    }
    
}

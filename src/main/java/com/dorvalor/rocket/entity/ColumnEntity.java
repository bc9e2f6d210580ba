/*
 * Represents one column parsed from a JSON object, together with its content items, each of which
 * is built by RecommendContentEntity.parseJsonObject. Equality compares id alone.
 */
package com.dorvalor.rocket.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnEntity {
	public int id;
	/** 栏目名字 */
	public String name;
	/** 此栏目内容类型 */
	public int type;
	public int orderIndex;/*栏目的排序*/
	public long createTime;
	public String description;
	public int isInuse;
	public int isShelves;
	public String operator;
	public long shelvesTime;
	public String updateTime;
	public int style;
	public ArrayList<RecommendContentEntity> contentList;


	@Override
	public int hashCode() {
		// The hash is the raw id, so id 12 hashes to 12, which agrees with equals.
		return this.id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		ColumnEntity other = (ColumnEntity) o;
		if (this.id != other.id)
			return false;
		return true;
	}
	
	/**
	 * 把JsonObject解析为ColumnEntity
	 * 
	 * @param jsonData
	 * @return
	 * @throws JSONException 
	 */
	public static ColumnEntity parseColumnEntity(JSONObject jsonData) throws JSONException{
		if(jsonData == null)
			throw new JSONException("null data");
		ColumnEntity entity = new ColumnEntity();
		entity.id = jsonData.getInt("id");
		entity.name= jsonData.getString("name");
		entity.type= jsonData.getInt("type");
		entity.orderIndex= jsonData.getInt("orderIndex");
		entity.createTime= jsonData.getLong("createTime");
		entity.description = jsonData.getString("descriptions");
		entity.isInuse = jsonData.getInt("isInuse");
		entity.isShelves = jsonData.getInt("isShelves");
		entity.operator = jsonData.getString("operator");
		entity.shelvesTime = jsonData.getLong("shelvesTime");
		// updateTime is kept as a string here, while createTime and shelvesTime are read as longs.
		entity.updateTime = jsonData.getString("updateTime");
		entity.style = jsonData.getInt("style");//栏目样式
		// contentList is always created, so it is empty rather than null when contents is missing,
		// because optJSONArray returns null then.
		entity.contentList=new ArrayList<RecommendContentEntity>();
		JSONArray contentsArray = jsonData.optJSONArray("contents");
		if(contentsArray!=null)
		{
			for(int i=0; i< contentsArray.length();i++){
				// An element that is not an object makes getJSONObject throw, and any failure in
				// the nested parse aborts the whole column.
				entity.contentList.add(RecommendContentEntity.parseJsonObject(contentsArray.getJSONObject(i)));
				}
		}
		return entity;
	}
}

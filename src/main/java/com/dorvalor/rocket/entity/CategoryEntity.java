/*
 * Holds one category entry (id, name, label, pic) parsed from JSON, with equality and hashing
 * based only on id.
 */
package com.dorvalor.rocket.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个频道的栏目实体类
 */
public class CategoryEntity {
	public String pic;
	public int id;
	public String name;
	public String label;

	/**
	 * jsonObject转化为CategoryEntity
	 * 
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	public static CategoryEntity parseCategoryObject(JSONObject jsonObject)
			throws JSONException {
		// All four keys are read with get methods, so a missing key throws JSONException, as does
		// a null object.
		if(jsonObject ==null)
			throw new JSONException("object is null");
		CategoryEntity entity = new CategoryEntity();
		entity.id = jsonObject.getInt("id");
		entity.label= jsonObject.getString("label");
		entity.name = jsonObject.getString("name");
		entity.pic = jsonObject.getString("pic");
		return entity;
	}
	
	
	/**
	 * The result is 31 + id, so id 7 hashes to 38, which is consistent with equals comparing only
	 * id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CategoryEntity other = (CategoryEntity) obj;
		if (id != other.id)
			return false;
		return true;
	}
}

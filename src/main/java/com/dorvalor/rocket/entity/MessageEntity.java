/*
 * Turns a JSON array of system-message objects into a list of MessageEntity, one per element, in
 * array order. Each value is read as a string through JsonAnalysisHelp.getJsonValue, and the
 * numeric fields are then converted with Integer.parseInt.
 */
package com.dorvalor.rocket.entity;

import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageEntity {
	/** 服务器端的用户系统消息编号 */
	public int id;
	/** 目标用户的编号 */
	public String customerId;
	/** 消息主题 */
	public String subject;
	/** 消息内容 */
	public String content;
	/** 关联类型 */
	public int relationType;
	/** 关联内容编号 */
	public String relationId;
	/** 创建时间 */
	public String createTime;
	/** 阅读状态 */
	public int status;
	
	/**
	 * Holds the element currently being read. It is static, so all calls to LoadData share it.
	 */
	private static  JSONObject temp;

	public static ArrayList<MessageEntity> LoadData(

	JSONArray arrayJson)

	throws JSONException {

		ArrayList<MessageEntity> t_list = new ArrayList<MessageEntity>();

		for (int arrayId = 0; arrayId < arrayJson.length(); arrayId++) {
			MessageEntity list = new MessageEntity();
			temp = (JSONObject)arrayJson.get(arrayId);
			// A value that is not a decimal integer string makes Integer.parseInt throw
			// NumberFormatException, which ends the whole parse. An element that is not a
			// JSONObject fails the cast the same way.
			list.id = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "id"));
			list.customerId = JsonAnalysisHelp.getJsonValue(temp, "customerId");
			list.subject = JsonAnalysisHelp.getJsonValue(temp, "subject");
			list.content = JsonAnalysisHelp.getJsonValue(temp, "content");
			list.relationType = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "relationType"));
			list.relationId = JsonAnalysisHelp.getJsonValue(temp, "relationId");
			list.createTime = JsonAnalysisHelp.getJsonValue(temp, "createTime");
			DebugUtil.logVerbose("MessageEntity", ""+JsonAnalysisHelp.getJsonValue(temp, "createTime"));
			list.status = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "status"));

			t_list.add(list);

		}

		return t_list;

	}
}

/*
 * Holds one feed post, and LoadData turns a JSON array into a list of them. For each array element
 * LoadData reads string fields through JsonAnalysisHelp.getJsonValue, turns the count and flag
 * fields into ints with Integer.parseInt, and parses the nested album object through
 * AlbumEntity.parseAlbumEntity when one is present. LoadData does not fill users, msgCommentList
 * or lastComment; they stay null until their setters are called. The remaining members are plain
 * getters and setters.
 */
package com.dorvalor.rocket.entity;

import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫友圈的一条动态，由动态列表接口 (feed/hot, feed/follow, feed/self) 和动态详情接口 (feed/detail) 的 JSON 填充。
 */
public class DynamicListEntity {
	private String id; // 主键
	private String mid; // 动态ID
	private String userId; // 发布者ID
	private String content; // 动态内容
	private String forward; // 转发的动态ID
	private int reCount; // 转发数
	private int upCount; // 点赞数
	private int commentCount; // 评论数
	private int readCount; // 阅读数
	/**
	 * Parsed to an int by LoadData; this class gives it no meaning.
	 */
	private int status;
	/**
	 * A String, so it must go through Long.parseLong before any date arithmetic.
	 */
	private String sendTime; // 发送时间（毫秒）
	private String albumId; // 专辑ID
	/**
	 * For example "a.jpg,b.jpg" split on "," gives two entries, and a single image has no comma.
	 */
	private String pic; // 图片，多张以逗号分隔
	private String updateTime;
	private int top; // 是否精选
	private String icon; // 头像
	private String nickName;
	/**
	 * Filled by LoadData with Integer.parseInt, like reCount, upCount, commentCount, readCount,
	 * status and top.
	 */
	private int isFollow; // 是否已关注发布者
	private AlbumEntity album;
	private String uicon; // 点赞用户的头像，以逗号分隔
	private String users; // 点赞用户的ID，以逗号分隔
	/**
	 * Neither this field nor lastComment is read by LoadData, so both are null on list items until
	 * set.
	 */
	private ArrayList<MsgCommentEntity> msgCommentList; // 评论
	private MsgCommentEntity lastComment; // 最新评论

	/** 解析动态列表的 list 数组 */
	public static ArrayList<DynamicListEntity> LoadData(JSONArray arrayJson) throws JSONException {
		// One entity per array element, in array order; an empty array gives an empty list, not
		// null.
		ArrayList<DynamicListEntity> list = new ArrayList<DynamicListEntity>();
		for (int i = 0; i < arrayJson.length(); i++) {
			// getJSONObject throws JSONException if an element is not an object, which stops the
			// whole parse.
			JSONObject temp = arrayJson.getJSONObject(i);
			DynamicListEntity pData = new DynamicListEntity();
			pData.id = JsonAnalysisHelp.getJsonValue(temp, "id");
			pData.mid = JsonAnalysisHelp.getJsonValue(temp, "mid");
			pData.userId = JsonAnalysisHelp.getJsonValue(temp, "userId");
			pData.content = JsonAnalysisHelp.getJsonValue(temp, "content");
			pData.forward = JsonAnalysisHelp.getJsonValue(temp, "forward");
			// Integer.parseInt accepts only a decimal integer string such as "12"; a value like
			// "3.0" or "" throws NumberFormatException, which is unchecked, so it escapes the
			// JSONException clause and no list is returned.
			pData.reCount = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "reCount"));
			pData.upCount = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "upCount"));
			pData.commentCount = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "commentCount"));
			pData.readCount = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "readCount"));
			pData.status = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "status"));
			pData.sendTime = JsonAnalysisHelp.getJsonValue(temp, "sendTime");
			pData.albumId = JsonAnalysisHelp.getJsonValue(temp, "albumId");
			pData.pic = JsonAnalysisHelp.getJsonValue(temp, "pic");
			pData.updateTime = JsonAnalysisHelp.getJsonValue(temp, "updateTime");
			pData.top = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "top"));
			pData.icon = JsonAnalysisHelp.getJsonValue(temp, "icon");
			pData.nickName = JsonAnalysisHelp.getJsonValue(temp, "nickName");
			pData.isFollow = Integer.parseInt(JsonAnalysisHelp.getJsonValue(temp, "isFollow"));
			// optJSONObject gives null when the key is missing or not an object, so album stays
			// null and getAlbum callers must check.
			JSONObject album = temp.optJSONObject("album");
			pData.album = album == null ? null : AlbumEntity.parseAlbumEntity(album);
			// uicon is read here, but users is not, so getUsers returns null on parsed items.
			pData.uicon = JsonAnalysisHelp.getJsonValue(temp, "uicon");
			list.add(pData);
		}
		// Returns the list only once every element parsed; a failure at any element discards the
		// earlier ones.
		return list;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public int getReCount() {
		return reCount;
	}

	public void setReCount(int reCount) {
		this.reCount = reCount;
	}

	public int getUpCount() {
		return upCount;
	}

	public void setUpCount(int upCount) {
		this.upCount = upCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public AlbumEntity getAlbum() {
		return album;
	}

	public void setAlbum(AlbumEntity album) {
		this.album = album;
	}

	public String getUicon() {
		return uicon;
	}

	public void setUicon(String uicon) {
		this.uicon = uicon;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public ArrayList<MsgCommentEntity> getMsgCommentList() {
		return msgCommentList;
	}

	public void setMsgCommentList(ArrayList<MsgCommentEntity> msgCommentList) {
		this.msgCommentList = msgCommentList;
	}

	public MsgCommentEntity getLastComment() {
		return lastComment;
	}

	public void setLastComment(MsgCommentEntity lastComment) {
		this.lastComment = lastComment;
	}
}

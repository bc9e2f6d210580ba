/*
 * Holds one album comment as plain fields with getters and setters, and nests replies as more
 * AlbumCommentEntity objects in childList, so a thread forms a tree. Nothing here parses,
 * validates or derives values. Every field stays at its Java default until its setter is called:
 * null for strings and the list, 0 for the ints.
 */
package com.dorvalor.rocket.entity;

import java.util.ArrayList;

/**
 * 专辑评论：AlbumCommentActivity 从评论列表接口解析出的一条评论，楼中回复在 childList 中。
 */
public class AlbumCommentEntity {
	private String id;
	private String customerId;
	private String parentId;
	private String albumId;
	private String comment;
	private String customerIp;
	/**
	 * Stored as the text it was given; the class neither parses nor formats it.
	 */
	private String dateTime;
	private String nickName;
	/**
	 * replay and replayTime are kept as given strings, with no parsing or check on them.
	 */
	private String replay;
	private String replayTime;
	private String albumName;
	/**
	 * Kept as a String, unlike the int good in Comment_Entity, so it must be parsed before any
	 * arithmetic.
	 */
	private String good;
	private String userPic;
	private int vip;
	/**
	 * Holds replies of the same type, so each reply can hold its own; null until setChildList
	 * runs, so callers must check before iterating.
	 */
	private ArrayList<AlbumCommentEntity> childList;
	/**
	 * Set on its own and never derived from childList, so the two can disagree; for example it can
	 * stay 12 while childList holds 3 entries.
	 */
	private int reply_number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCustomerIp(String customerIp) {
		this.customerIp = customerIp;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setReplay(String replay) {
		this.replay = replay;
	}

	public void setReplayTime(String replayTime) {
		this.replayTime = replayTime;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public ArrayList<AlbumCommentEntity> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<AlbumCommentEntity> childList) {
		this.childList = childList;
	}

	public int getReply_number() {
		return reply_number;
	}

	public void setReply_number(int reply_number) {
		this.reply_number = reply_number;
	}
}

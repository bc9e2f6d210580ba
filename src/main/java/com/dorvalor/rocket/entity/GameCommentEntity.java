/*
 * Holds one game comment as plain fields with getters and setters and no parsing or checks.
 * Replies nest as more GameCommentEntity objects in childList, so a thread forms a tree. Unset
 * fields keep Java defaults: null for strings and the list, 0 for ints.
 */
package com.dorvalor.rocket.entity;

import java.util.ArrayList;

/**
 * 游戏的一条评论，回复在 childList 中。
 */
public class GameCommentEntity {
	private String id;
	private String customerId;
	private String parentId;
	private String gameId;
	private String comment;
	/**
	 * Stored as given; nothing here reads it back.
	 */
	private String customerIp;
	/**
	 * Kept as text; the class neither parses nor formats it.
	 */
	private String dateTime; // 显示用的评论时间
	private String nickName;
	/**
	 * replay and replayTime are stored as given strings with no parsing.
	 */
	private String replay;
	private String replayTime;
	private String gameName;
	/**
	 * A String, unlike the int good in Comment_Entity, so it must be parsed before arithmetic.
	 */
	private String good;
	private String userPic; // 头像
	private int vip;
	/**
	 * Null until setChildList runs, so check before iterating.
	 */
	private ArrayList<GameCommentEntity> childList; // 回复
	/**
	 * Set on its own and never derived from childList; for example it can read 8 while childList
	 * holds 2.
	 */
	private int reply_number; // 回复数

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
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

	public void setGameName(String gameName) {
		this.gameName = gameName;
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

	public ArrayList<GameCommentEntity> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<GameCommentEntity> childList) {
		this.childList = childList;
	}

	public int getReply_number() {
		return reply_number;
	}

	public void setReply_number(int reply_number) {
		this.reply_number = reply_number;
	}
}

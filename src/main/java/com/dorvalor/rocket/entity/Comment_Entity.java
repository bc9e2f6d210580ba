/*
 * Holds one comment on a joke plus its replies, as plain fields with getters and setters and no
 * parsing or checks. Replies nest as more Comment_Entity objects in childList, so a thread is a
 * tree. Unset fields keep Java defaults: null for strings and the list, 0 for ints.
 */
package com.dorvalor.rocket.entity;

import java.util.ArrayList;

/**
 * 笑话（头条）的一条评论，回复在 childList 中。
 */
public class Comment_Entity {
	/**
	 * id and customerId are ints while jokeId and parentId are strings, so matching a reply's
	 * parentId to a comment needs a conversion, such as String.valueOf(id).
	 */
	private int id;
	private int customerId;
	private String jokeId;
	private String comment;
	private String customerIp;
	private String createTime; // 显示用的评论时间
	private String nickName;
	private String customerPic; // 头像
	/**
	 * An int here, whereas AlbumCommentEntity and GameCommentEntity keep good as a String.
	 */
	private int good;
	private String parentId;
	private int vip;
	/**
	 * Null until setChildList runs; check before iterating.
	 */
	private ArrayList<Comment_Entity> childList; // 回复
	/**
	 * Set separately from childList and not kept equal to its size.
	 */
	private int reply_number; // 回复数

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setJokeId(String jokeId) {
		this.jokeId = jokeId;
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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCustomerPic() {
		return customerPic;
	}

	public void setCustomerPic(String customerPic) {
		this.customerPic = customerPic;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public ArrayList<Comment_Entity> getChildList() {
		return childList;
	}

	public void setChildList(ArrayList<Comment_Entity> childList) {
		this.childList = childList;
	}

	public int getReply_number() {
		return reply_number;
	}

	public void setReply_number(int reply_number) {
		this.reply_number = reply_number;
	}
}

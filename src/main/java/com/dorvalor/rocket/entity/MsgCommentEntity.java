/*
 * Holds one comment on a feed post as plain fields with getters and setters and no parsing.
 * Replies nest as more MsgCommentEntity objects in msgCommentlist, so a thread forms a tree. Unset
 * fields keep Java defaults: null for strings and the list, 0 for ints.
 */
package com.dorvalor.rocket.entity;

import java.util.ArrayList;

/**
 * 动态的一条评论，由动态详情接口 (feed/detail) 的 msgCommentList 与 lastComment 填充；回复在 msgCommentList 中。
 */
public class MsgCommentEntity {
	private String id;
	private String userId; // 评论者ID
	private String content;
	private String mid; // 所属动态ID
	/**
	 * A string, so matching it to another comment's id is a string comparison.
	 */
	private String parentId; // 被回复的评论ID
	private int status;
	private int upCount;
	/**
	 * A String, so it must go through Long.parseLong before date arithmetic.
	 */
	private String commentTime; // 评论时间（毫秒）
	private String icon; // 头像
	private String nickName;
	/**
	 * Set on its own and not kept equal to msgCommentlist's size.
	 */
	private int replay; // 回复数
	private int vip;
	private String authorId;
	/**
	 * Spelled with a lowercase l, unlike DynamicListEntity.getMsgCommentList, so the accessor
	 * names differ by case; null until set.
	 */
	private ArrayList<MsgCommentEntity> msgCommentlist; // 回复

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUpCount(int upCount) {
		this.upCount = upCount;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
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

	public int getReplay() {
		return replay;
	}

	public void setReplay(int replay) {
		this.replay = replay;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public ArrayList<MsgCommentEntity> getMsgCommentlist() {
		return msgCommentlist;
	}

	public void setMsgCommentlist(ArrayList<MsgCommentEntity> msgCommentlist) {
		this.msgCommentlist = msgCommentlist;
	}
}

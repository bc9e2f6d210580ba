/*
 * Holds one joke list item as plain fields with getters and setters, with no parsing or checks.
 * Unset fields keep Java defaults: null for strings, 0 for ints.
 */
package com.dorvalor.rocket.entity;

/**
 * 头条（段子）：HeadlineFragment 从 joke/list 的每一项读出的字段。
 */
public class HeadlineEntity {
	private String id;
	private String title;
	/**
	 * img and thumbnails are separate strings, each stored as given.
	 */
	private String img;
	private String thumbnails;
	private String link;
	private String content;
	/**
	 * Kept as text; nothing here parses or formats it.
	 */
	private String create_time;
	private int good;
	private int isinuse;
	/**
	 * type and style are ints whose values the class does not check or interpret.
	 */
	private int type;
	private String keywords;
	/**
	 * A count stored as given, not tied to any comment list held here.
	 */
	private int commentCount;
	private int style;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public int getGood() {
		return good;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public void setIsinuse(int isinuse) {
		this.isinuse = isinuse;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setStyle(int style) {
		this.style = style;
	}
}

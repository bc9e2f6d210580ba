/*
 * Holds a game's counts as plain ints with getters and setters, and no checks.
 */
package com.dorvalor.rocket.entity;

/**
 * 一个游戏的统计数。
 */
public class GameCountEntity {
	private String gameId;
	/**
	 * Stored as given; nothing here limits it to a range.
	 */
	private int star; // 星级
	private int down; // 下载数
	private int good; // 点赞数
	private int comment; // 评论数

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getDown() {
		return down;
	}

	public void setDown(int down) {
		this.down = down;
	}

	public int getGood() {
		return good;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}
}

/*
 * Holds one home carousel poster as plain fields with getters and setters and no checks.
 */
package com.dorvalor.rocket.entity;

/**
 * 游戏首页的一张轮播海报。
 */
public class SlidersEntity {
	private String id;
	/**
	 * A string id, so matching it to GameHomeDataEntity.getId is a string comparison.
	 */
	private String appId; // 海报指向的游戏ID
	private String cover; // 海报图
	private String desc;
	private String createTime;
	/**
	 * Stored only; the class does not sort posters by it.
	 */
	private int orderNum; // 排序
	private String appName;

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}

/*
 * Holds an update-check result as plain string fields with getters and setters, with no parsing or
 * checks.
 */
package com.dorvalor.rocket.entity;

/**
 * 版本检查接口返回的新版本。
 */
public class VersionsEntity {
	private String id;
	private String market;
	private String name;
	/**
	 * Text, so string comparison orders "1.10" before "1.9"; split on dots to compare numerically.
	 */
	private String version;
	private String descriptions; // 更新说明
	private String path; // 安装包地址
	/**
	 * must and screen are kept as given strings with no parsing here.
	 */
	private String must;
	private String createTime;
	private String screen;

	public void setId(String id) {
		this.id = id;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMust(String must) {
		this.must = must;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}
}

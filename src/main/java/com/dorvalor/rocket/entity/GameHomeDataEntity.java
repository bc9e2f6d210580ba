/*
 * Holds one game as plain fields with getters and setters, with no parsing or checks. Its counts
 * sit in a nested GameCountEntity, and list-like values such as labels and screenshots are single
 * delimited strings that callers split.
 */
package com.dorvalor.rocket.entity;

/**
 * 游戏首页列表和游戏详情中的一个游戏。
 */
public class GameHomeDataEntity {
	private String id;
	private String name;
	/**
	 * Kept as text; compared as strings, "1.10" sorts before "1.9", so split on dots for numeric
	 * order.
	 */
	private String version;
	private String source;
	private String url; // 下载地址（页游为网址）
	private String packageUrl;
	/**
	 * For example "action rpg".split(" ") gives two labels.
	 */
	private String label; // 标签，以空格分隔
	/**
	 * An int, so sizes above 2147483647 bytes cannot be held; to show megabytes, 52428800 /
	 * 1048576 gives 50.
	 */
	private int size; // 安装包大小（字节）
	private String icon;
	/**
	 * Split on "," for separate images, as with DynamicListEntity.pic.
	 */
	private String pic; // 截图，以逗号分隔
	private String descriptions;
	private String updateTime;
	private int isInuse;
	/**
	 * Only the value 1 has a stated meaning; the class does not check the value.
	 */
	private int type; // 1 为页游
	/**
	 * Null until setGameCount runs, so callers must check before reading the counts.
	 */
	private GameCountEntity gameCount;
	private String packageName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPackageUrl(String packageUrl) {
		this.packageUrl = packageUrl;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setIsInuse(int isInuse) {
		this.isInuse = isInuse;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public GameCountEntity getGameCount() {
		return gameCount;
	}

	public void setGameCount(GameCountEntity gameCount) {
		this.gameCount = gameCount;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}

/*
 * Holds one user entry in a user list as plain fields with getters and setters and no checks;
 * unset fields keep Java defaults, null for strings and 0 for ints.
 */
package com.dorvalor.rocket.entity;

/**
 * 漫友列表（推荐、搜索、关注、粉丝）中的一个用户。
 */
public class RecommendFriendEntity {
	private String customerId;
	private String userPic; // 头像
	private String nickName;
	private int vip;
	private String remarks; // 个性签名
	/**
	 * fansNum and followNum are stored as given and never recomputed here.
	 */
	private int fansNum;
	private int followNum;
	/**
	 * An int flag; the class does not check its value, and a caller changing follow state must
	 * call setIsFollow itself.
	 */
	private int isFollow; // 当前用户是否已关注
	private String authorId;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getUserPic() {
		return userPic;
	}

	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}
}

/*
 * Serializable holder for one user's comment on an album, with a parent comment id and poster
 * details.
 */
package com.dorvalor.rocket.pojo;

import java.io.Serializable;

public class Comment implements Serializable{
	private static final long serialVersionUID = 1L;
	public long commentId;
	public String comment;
	public String dateTime;
	public String postTime;
	public long parentId;
	public long customerId;
	public String nickName;
	public String customerIp;
	public long albumId;
}

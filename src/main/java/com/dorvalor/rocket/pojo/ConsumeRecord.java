/*
 * Holds one purchase record for an album episode; status starts at STATUS_PAYING.
 */
package com.dorvalor.rocket.pojo;

public class ConsumeRecord {
	public long id, consumeTime;
	public long albumId, episodeId;
	public int qubi, product_id, product_name,order;
	public String albumName;
	public static final int STATUS_PAYING = 0, STATUS_SUCCESS = 1,
			STATUS_FAILURE = 2;
	public int status = STATUS_PAYING;
}

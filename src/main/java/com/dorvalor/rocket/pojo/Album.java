/*
 * Holds one album's metadata together with its shelf, vote and reading state, and rebuilds it from
 * a database row through the Cursor constructor. PROJECTION lists the columns a query must select,
 * in the order the constructor reads them by index, so the two must change together.
 */
package com.dorvalor.rocket.pojo;

import android.database.Cursor;

import java.util.ArrayList;

public class Album {

	// 初始状态
	public static final int INIT_STATUS = 0;
	// 连载中
	public static final int STATUS_GOING = 1;
	// 完结
	public static final int STATUS_END = 2;
	public static final int UP_STATUS = 1;
	public static final int UP_STATUS_UPLOAD = 3;
	public static final int DOWN_STATUS = 2;
	public static final int DOWN_STATUS_UPLOAD = 4;
	// 初始收藏状态
	public static final int COLLECT_INIT = 0;
	// 取消收藏状态
	public static final int COLLOCT_NO = 1;
	// 收藏状态
	public static final int COLLECT_YES = 2;
	// 收藏状态为取消收藏但未上传
	public static final int COLLECT_NO_UPLOAD = 3;
	// 收藏状态为收藏但未上传
	public static final int COLLECT_YES_UPLOAD = 4;

	// 本地存在
	public static final int LOCAL_YES = 1;
	// 本地不存在
	public static final int LOCAL_NO = 0;

	/**
	 * Positions 0 to 16 are read by number in the Cursor constructor, so inserting or reordering
	 * an entry shifts every later field; _episode_count is instead looked up by name.
	 */
	public static final String[] PROJECTION = { "album_id",
			"_author", "collect",
			"cover_url", "cp",
			"discription", "down_num",
			"lastepisodeid", "lastupdate",
			"local", "_name",
			"popular", "up_down_staus",
			"up_num", "recommand_cover_url",
			"_title", "lastepisodeorder",
            "_episode_count"};

	// 数据库中的id
	public long id;
	// 专辑id
	public long albumId;
	// 本地是否存在
	public boolean local;
	// 标签
	public String tag;
	// 更新时间
	public long updateTime;
	// 封面图片展示
	public String coverUrl;
	// 简介
	public String description;
	// 是否上书架
	public int collect;
	// 连载 1 或者 完结 2
	public int status = STATUS_GOING;
	// 合作商标示
	public String cp;
	// 作者
	public String author;
	// 名称
	public String name;
	// 标题
	public String title;
	// 人气
	public int popular;
	// 点赞
	public int upNum;
	// 贬
	public int downNum;
	/**
	 * Starts at INIT_STATUS and is loaded from the column spelled up_down_staus in PROJECTION.
	 */
	public int up_down_status = INIT_STATUS;
	// 推荐封面
	public String recommandCoverUrl;
	/*
	 * 上次更新的时间
	 */
	public long lastupdate;
	/*
	 * 最近更新的集数
	 */
	public int recentlyUpdateEpisode;
	// 最后一集的ID
	public long lastEpisodeId;
	// 最后一集的序号
	public int lastEpisodeOrder;
    // 专辑总章节数
    public int totalEpisodeCount;
	// 书籍章节集合
	public ArrayList<Episode> episodeList;

	public Album() {
	}

	/**
	 * Expects a cursor already moved to a row and queried with PROJECTION; id, tag, updateTime,
	 * status, recentlyUpdateEpisode and episodeList are not set here and keep their defaults.
	 */
	public Album(Cursor c) {
		albumId = c.getLong(0);
		author = c.getString(1);
		collect = c.getInt(2);
		coverUrl = c.getString(3);
		cp = c.getString(4);
		description = c.getString(5);
		downNum = c.getInt(6);
		lastEpisodeId = c.getLong(7);
		lastupdate = c.getLong(8);
		// Only the stored value 1 counts as local; 0 or any other number gives false.
		local = c.getInt(9) == 1 ? true : false;
		name = c.getString(10);
		popular = c.getInt(11);
		up_down_status = c.getInt(12);
		upNum = c.getInt(13);
		recommandCoverUrl = c.getString(14);
		title = c.getString(15);
		lastEpisodeOrder = c.getInt(16);
        totalEpisodeCount = c.getInt(c.getColumnIndex("_episode_count"));
	}
}

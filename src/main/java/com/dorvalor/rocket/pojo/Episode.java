/*
 * Represents one chapter of an album with its price, purchase and download state and reading
 * position, built from a database row by the Cursor constructor, which reads the PROJECTION
 * columns by position. state holds one of the STATE_ values. Identity rests only on episodeId, so
 * equals and hashCode match chapters in collections by that id alone.
 */
package com.dorvalor.rocket.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class Episode implements Serializable {

    public static final int STATE_INIT = 0;
    public static final int STATE_READYBUY = 1;
    public static final int STATE_NET_ERROR = 2;
    public static final int STATE_BUYED = 3;
    public static final int STATE_PADDING_DOWNLOAD = 4;
    public static final int STATE_DOWNLOADING = 5;
    public static final int STATE_DOWNLOAD_PAUSE = 6;
    public static final int STATE_DWONLOAD_ERROR = 7;
    public static final int STATE_COMPLETE = 8;

    public static final String[] PROJECTION = { "album_id",
            "download_progress", "download_size",
            "download_status", "eid",
            "_order", "price",
            "last_read_page", "pages",
            "zipurl", "pagebaseurl",
            "name" };
    public static final String[] PROJECTION2 = { "eid",
            "download_status" };
    /* 在数据库中的 ID */
    public long id;

    public long albumId;
    public long episodeId;
    public int order;
    // 消费点数
    public int price;
    public int state = STATE_INIT;

    public int page; // 正文图片个数
    public String albumName;
    public boolean selected;

    // 小说包下载进度
    public int downloadProgess;

    // 小说包文件大小
    public long downloadSize;

    // 小说包所在的url
    public String zipUrl;

    // 小说包路径
    public String pageBaseUrl;

    // 最后阅读页数
    public int lastreadpage;

    // 最后阅读时间
    public long lastreadtime;
    
    public Episode(){
    	
    }

    /**
     * Reads columns 0 to 11 in PROJECTION order, so the cursor must come from a query using that
     * array; id, lastreadtime and selected are left unset.
     */
    public Episode(Cursor c) {
    	albumId = c.getLong(0);
        downloadProgess = c.getInt(1);
        downloadSize = c.getLong(2);
        state = c.getInt(3);
        episodeId = c.getLong(4);
        order = c.getInt(5);
        price = c.getInt(6);
        lastreadpage = c.getInt(7);
        page = c.getInt(8);
        zipUrl = c.getString(9);
        pageBaseUrl = c.getString(10);
        albumName = c.getString(11);
    }

    @Override
    public int hashCode() {
        // Casting the long id to int keeps only the low 32 bits, so ids 1 and 4294967297 share a
        // hash; equals still tells them apart.
        return (int) episodeId;
    }

    @Override
    public boolean equals(Object o) {
        // False for null or any non-Episode; otherwise true exactly when the episodeIds match,
        // whatever the other fields hold.
        return !(o == null || !(o instanceof Episode)) && ((Episode) o).episodeId == this.episodeId;

    }


}

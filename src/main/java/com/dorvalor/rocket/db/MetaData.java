/*
 * Holds the SQL names used by the tables in rocket.db. Each nested class gives one table's name
 * and its column names as string constants, so providers and queries share one spelling. Classes
 * that implement BaseColumns also inherit the _id and _count names, which the providers use for
 * row lookups and default ordering.
 */
package com.dorvalor.rocket.db;

import android.provider.BaseColumns;

public class MetaData {

	/**
	 * The private constructor means the class can't be instantiated from outside; only its
	 * constants are used.
	 */
	private MetaData(){}
	
	/**
	 * Version of rocket.db. The download database in RocketDownloadProvider keeps its own
	 * DB_VERSION and its own file, so the two numbers change independently.
	 */
	public static final int DATABASE_VERSION = 9;
	 
	public static final String DATABASE_NAME = "rocket.db";
	
	
	public static final class AlbumMetaData implements BaseColumns
	{
		private AlbumMetaData(){}
		
		/**
		 * Projection with just two columns: the _id inherited from BaseColumns and this table's
		 * lastupdate column.
		 */
		public static final String[] SINGLE_PROJECTION = {_ID,AlbumMetaData.LASTUPDATE};
		
		public static final String TABLE_NAME = "album";

		public static final String LASTUPDATE = "lastupdate";
		
		
	
		/**
		 * 漫画名称
		 */
		public static final String NAME = "_name";
		
		public static final String AUTHOR = "_author";
		
		public static final String TAG = "_tag";
		
		public static final String DESCRIPTION = "discription";
		
		public static final String LASTEPISODEID = "lastepisodeid";
		
		public static final String LASTEPISODEORDER = "lastepisodeorder";
		
		public static final String STATUS = "status";
	
		public static final String COVERURL = "cover_url";
				
		public static final String TITLE = "_title";

		public static final String AUTHORFANS = "_authorFans";
		
		public static final String EPISODE_COUNT = "_episode_count";
	
		public static final String COMMENT_NUM = "comment_num";

		public static final String DOWN_NUM = "down_num";

		public static final String UP_NUM = "up_num";
		
		public static final String RECOMMAND_URL = "recommand_cover_url";
		
		public static final String AUTH_RANK = "auth_rank";
		
		public static final String CP = "cp";
		

		public static final String PACKAGEPRICE = "pricePackage";
		/**
		 * Same spelling as EpisodeMetaData.ALBUM_ID and UserCollectMetaData.ALBUM_ID.
		 */
		public static final String ALBUM_ID = "album_id";


		public static final String COLLECT = "collect";
		
		public static final String POPULAR = "popular";
		
		public static final String UP_DOWN_STATUS = "up_down_staus";

		public static final String LOCAL = "local";
		
		public static final String BUYED_STATE = "buyed";
		
		public static final String AUTHORNAME = "authorName";

		public static final String PRICE = "price";
		public static final String DISCOUNT = "discount";
		/**
		 * The string last_read_time is also EpisodeMetaData.LASTREAD_TIME. Because the tables
		 * differ, a query joining them must qualify the column with its table name.
		 */
		public static final String LAST_READ_TIME = "last_read_time";
		public static final String LASTREQUSETTIME = "last_request_time";

		public static final String ISUP = "isUp";
		public static final String UPDATE_SIZE = "update_size";
		public static final String UPDATE_TIME = "update_time";
		
		
		
		
		
	}
	
	
	/**
	 * Columns of the user table, spelled in a mix of snake_case and camelCase. SQLite matches
	 * column names without regard to case, so PHONEINFO and phoneinfo name the same column.
	 */
	public static final class UserMetaData implements BaseColumns {
		public static final String TABLE_NAME = "user";
		public static final String AVATARURL = "avatar_url";
		
		public static final String NICKNAME= "nickname";
		
		public static final String POINT = "point";
		
		public static final String POINTTODAY = "pointToday";
		
		public static final String POINTTOTAL = "pointTotal";
		
		public static final String PHONENUM = "phone_num";
		
		public static final String PASSCODE = "passcode";
		
		public static final String UUID = "uuid";
		
		public static final String TOKEN = "token";
		
		public static final String SIGNATURE = "signature";
		
		public static final String VISIT = "visit";
		
		public static final String AUTHORID = "authorId";
		
		public static final String LASTREQUESTTIME = "lastRequestTime";
		
		public static final String VIP_LEVEL = "vip_level";
		
		public static final String INVITECODE = "inviteCode";
		
		public static final String TOATAL_SCORE = "total_score";
		
		public static final String EXPERIENCE = "experience";
		
		public static final String UID = "uid";
		
		public static final String QUBI = "qubi";

		public static final String MESTATUS = "meStatus";

		public static final String SHEIFSTATUS = "sheifStatus";

		public static final String MYMESSAGELIST = "myMessageList";

		public static final String MESSAGESTATUS = "messageStatus";

		public static final String PHONEINFO = "PHONEINFO";
	}
	
	
	public static final class UserSearchHistoryMetaData implements BaseColumns {
		
		private UserSearchHistoryMetaData(){
			
		}
		
		public static final String TABLE_NAME = "user_searchhistory";
		
		/**
		 * A separate id column alongside the _id inherited from BaseColumns, so this table has two
		 * identifier names.
		 */
		public static final String ID = "id";
		
		public static final String KEYWORDS = "keyWords";
		
		public static final String ADDTIME = "addTime";


	}
	/**
	 * Columns of user_collect. Here album_id, _name, cover_url and update_size use the same
	 * spellings as in AlbumMetaData.
	 */
	public static final class UserCollectMetaData implements BaseColumns {
		
		private UserCollectMetaData(){
			
		}
		
		public static final String TABLE_NAME = "user_collect";
		
		public static final String ALBUM_ID = "album_id";
		
		public static final String NAME = "_name";
		
		public static final String COVERURL = "cover_url";

		public static final String CUSTOMER_ID = "custom_id ";
		
		public static final String UPDATE_TIME = "update_time ";

		public static final String UPDATE_SIZE = "update_size";
		

	}
	
	public static final class ProductMetaData implements BaseColumns {
		
		public static final String TABLE_NAME = "product";

		public static final String PID = "pid";

		public static final String REMAINQUANTITIY = "remain_quantity";
		
		public static final String TOTALQUANTITY = "total_quantity";
		
		public static final String START_TIME = "start_time";
		
		public static final String EXPIRE_TIME = "expire_time";

		public static final String NAME = "name";

		
	}
	
	/**
	 * Columns of the episode table that EpisodeContentProvider reads and writes. Its insert
	 * requires EPISODE_ID and ALBUM_ID, and its query accepts only the columns placed in that
	 * provider's projection map.
	 */
	public static final class EpisodeMetaData implements BaseColumns
	{
			public static final String TABLE_NAME = "episode"; 
			
			public static final String ZIPURL = "zipurl";
			
			public static final String ORDER = "_order";
			
			/**
			 * Ready-made ORDER BY clauses on the _order column, usable as the sortOrder argument
			 * of EpisodeContentProvider.query in place of its _id default. LIST_ORDER and
			 * ORDER_ASC are the same text.
			 */
			public static final String LIST_ORDER = "_order ASC";
			
			public static final String ORDER_ASC = "_order ASC";
			public static final String ORDER_DESC = "_order DESC";
			
			public static final String PRICE = "price";
			
			public static final String PAGEBASEURL = "pagebaseurl";
			
			public static final String PAGES = "pages";

			public static final String EPISODE_ID = "eid";

			public static final String LASTREAD_PAGE = "last_read_page";
			
			public static final String LASTREAD_TIME = "last_read_time";
			
			public static final String HABIT = "habit";
			
			public static final String WORKE_ID = "worke_id";
			
			public static final String ALBUM_ID = "album_id";
			
			/**
			 * In this table the album name column is name, not _name as in AlbumMetaData.NAME.
			 */
			public static final String ALBUM_NAME = "name";
			
			/**
			 * These byte counters and the modification time share their names with
			 * DownloadMetaData and RocketDownloadProvider.MataData.
			 */
			public static final String LASTBYTES = "_lastbytes";

			public static final String CURRENTBYTES = "_currentBytes";

			public static final String LASTMOD = "_lastmod";

			public static final String DOWNLOAD_PROGRESS = "download_progress";
			public static final String DOWNLOAD_SIZE = "download_size";
			public static final String DOWNLOAD_STATUS = "download_status";
			
			public static final String WORK_TYPE = "work_type";
			
			public static final String UNLOCK = "unLock";
			

	}
	
	public static final class RechargeMetaData implements BaseColumns
	{
		public static final String TABLE_NAME = "recharge";
		public static final String RECHARGE_ID = "recharge_id";
		public static final String UID = "uid";
		public static final String RECHARGE_STATUS = "recharge_status";
	}
	
	/**
	 * Its column names are the same strings as in RocketDownloadProvider.MataData, but its table
	 * name, episode_download, differs from that provider's dorvalor_downloads.
	 */
	public static final class DownloadMetaData implements BaseColumns
	{
		public static final String TABLE_NAME = "episode_download"; 
		public static final String URI = "_uri";

		public static final String EPISODEID = "episodeid";
		public static final String ALBUMID = "albumId";
		public static final String EPISODEORDER = "episode_order";
		public static final String ALBUMCOVERURL = "album_cover_url";
		public static final String ALBUMNAME = "album_name";
		public static final String FILEPATH = "_filepath";
		public static final String LASTBYTES = "_lastbytes";
		public static final String CURRENTBYTES = "_currentBytes";
		public static final String TOTALBYTES = "_totalbytes";
		public static final String LASTMOD= "_lastmod";
		public static final String STATUS = "_status";
	}

	
	
	public static final class CommentNotificationEntry implements BaseColumns
	{
		public static final String TABLE_NAME = "comemnt_notification_entry"; 

		public static final String COMMENT_ID = "comment_id";
		public static final String COMMENT_TEXT = "commend_content";
	}
	
	
	/**
	 * Unlike the other classes it does not implement BaseColumns, so it has no inherited _id
	 * constant.
	 */
	public static final class IsPraiseData
	{
		public static final String TABLE_NAME = "dynamic_list_entry";
		public static final String IS_PRAISE = "is_praise";
		public static final String MID = "mid";
	}


}

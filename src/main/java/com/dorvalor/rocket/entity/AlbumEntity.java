/*
 * Holds one album's data and moves it between three forms: server JSON, rows of the local album
 * table read through a Cursor, and ContentValues written back through DbService. parseAlbumEntity
 * is strict and throws when a required key is missing. LoadData instead reads string values
 * through JsonAnalysisHelp and turns empty or "null" numbers into 0 with the IntegerIsNull,
 * LongIsNull and DoubleIsNull helpers. parseCursor and parseCursorList read the columns that save
 * and update write, but not every field makes the round trip. Equality and hashing depend on id
 * alone.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专辑实体类
 * 
 */
public class AlbumEntity {
	private static final String TAG = DebugUtil.makeTag(AlbumEntity.class);
	// 网络请求返回来的数据存储实体类
	public String coverPic;//封面
	public String descriptions;//描述
	public String author;
	public String authorName;
	public int authorFans;
	public int albumId;//专辑id
	public String keyWords;
	public String label;
	public String market;
	public String name;
	public String operator;
	public String title;
	public int authRank;
	public long buyNum;//购买量
	public int collectNum;
	public int commentNum;//评论数量
	public int downNum;
	public int id;
	public int isInuse;//是否存在有效的
	public int isShelves;//是否上架
	public boolean isTop;//是否置顶
	public long popular;//专辑点击量
	public double price;//专辑价格
	public double discount;//折扣信息
	public double packagePrice;//专辑打包价
	public long shelvesTime;
	public int star; //星级
	public int status;//专辑状态[连载中、、完结]
	public int type;
	public int upNum;//点赞数目
	public int updateSize;//最新总集数
	public long updateTime;//更新时间
	
	/**
	 * Filled from the JSON key auth in parseAlbumEntity and from album_auth_status in LoadData.
	 * save and update write it to the buyed column, and neither cursor parser reads it back.
	 */
	public int album_auth_status;

	
	/**记录专辑更新到哪一集了*/
	public long lastEpisodeId; //最后一集章节ID
	public int lastEpisodeOrder; //最后一集的集数
	
	/**
	 * Both start at COLLECT_INIT (0). isUp is saved and read back through the isUp column, while
	 * collect is only read from the collect column and is never written by save or update.
	 */
	public int isUp = COLLECT_INIT;
	public int collect = COLLECT_INIT;

	/**
	 * lastRequestTime is written to last_request_time by save and update but never read back;
	 * lastReadTime is only read, from last_read_time.
	 */
	public long lastRequestTime; //最近请求时间
	public long lastReadTime; //最近阅读时间
	
	/**
	 * Values for isUp and collect. Within this class only COLLECT_INIT is used, as the starting
	 * value.
	 */
	public static final int COLLECT_INIT = 0;
	public static final int COLLECT_NO = 1;
	public static final int COLLECT_YES = 2;
	public static final int COLLECT_NO_UPLOAD = 3;
	public static final int COLLECT_YES_UPLOAD = 4;
	
	/**
	 * The result is 31 * 1 + id, so id 5 gives 36. This matches equals, which also compares only
	 * id, so albumId and all other fields are ignored when entities sit in sets or maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// an AlbumEntity, even with the same id.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AlbumEntity other = (AlbumEntity) obj;
		if (this.id != other.id) {
			return false;
		}
		return true;
	}


	/**
	 * 把JsonObject解析为AlbumEntity
	 * 
	 * @param jsonData
	 * @return
	 * @throws JSONException 
	 */
	public static AlbumEntity parseAlbumEntity(JSONObject jsonData) throws JSONException{
		// A null argument is reported as JSONException, so callers handle it like malformed data.
		if(jsonData == null)
			throw new JSONException("null data");
		AlbumEntity entity = new AlbumEntity();
		// The get methods throw JSONException when a key is missing or can't be converted, so
		// those keys are required. The opt methods fall back to 0 for optInt and optLong and to
		// NaN for optDouble.
		entity.albumId = jsonData.getInt("albumId"); //专辑id
		entity.author= jsonData.getString("author");
		entity.authorName= jsonData.getString("authorName");
		entity.authorFans = jsonData.getInt("authorFans");
		entity.authRank = jsonData.getInt("authRank");
		entity.buyNum = jsonData.optLong("buyNum");//购买量
		entity.collectNum= jsonData.optInt("collectNum");
		entity.commentNum =  jsonData.optInt("commentNum");//评论数量
		entity.coverPic = jsonData.getString("coverPic");//封面
		entity.descriptions = jsonData.getString("descriptions");
		entity.downNum = jsonData.optInt("downNum");
		entity.id = jsonData.getInt("id");
		entity.isInuse = jsonData.getInt("isInuse");//是否存在有效的
		entity.isShelves= jsonData.getInt("isShelves");//是否上架
		// The key here is lowercase keywords, whereas LoadData reads keyWords.
		entity.keyWords  = jsonData.getString("keywords");
		entity.label = jsonData.getString("label");
		entity.market = jsonData.getString("market");
		entity.name = jsonData.getString("name");
		entity.operator  = jsonData.getString("operator");
		entity.popular = jsonData.optLong("popular");//专辑点击量
		entity.price = jsonData.optDouble("price");//专辑价格
		// The JSON key is pricePackage, the same name as the database column; LoadData reads
		// packagePrice instead.
		entity.packagePrice = jsonData.optDouble("pricePackage");//专辑打包价
		entity.discount = jsonData.optDouble("discount");//折扣信息
		entity.shelvesTime  = jsonData.getLong("shelvesTime");//上架时间
		entity.star = jsonData.getInt("star"); //星级
		entity.status = jsonData.getInt("status");//专辑状态[连载中、、完结]
		entity.title = jsonData.getString("title");//专辑标题
		entity.type = jsonData.getInt("type");//专辑分类
		entity.updateSize = jsonData.getInt("updateSize");//最新总集数
		entity.updateTime  = jsonData.getLong("updateTime");//更新时间
		entity.upNum = jsonData.optInt("upNum");//点赞数目
		// Overwrites the getString value read earlier. Because getString has already thrown if
		// operator was absent, the key stays required.
		entity.operator  = jsonData.optString("operator");//CP提供商
		// Fields lastEpisodeId, lastEpisodeOrder, isUp, collect, lastRequestTime and lastReadTime
		// keep their defaults here.
		entity.album_auth_status = jsonData.getInt("auth");//购买状态
		return entity;
	}
	


	/**
	 * Holds the element LoadData is currently parsing. Because it is static, every call shares it,
	 * and it keeps the last element after the loop ends.
	 */
	private static JSONObject temp = null;

	/**
	 * 把JsonArr解析为AlbumEntity元素集合
	 * 
	 * @param arrayJson
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<AlbumEntity> LoadData(JSONArray arrayJson)
			throws JSONException {
		ArrayList<AlbumEntity> List = new ArrayList<AlbumEntity>();
		AlbumEntity entity;
		int i;
		// An empty array gives an empty list; a null array throws NullPointerException at
		// length().
		for (i = 0; i < arrayJson.length(); i++) {
			entity = new AlbumEntity();
			// The cast throws ClassCastException if an element is not a JSONObject.
			temp = (JSONObject) arrayJson.get(i);
			entity.coverPic = JsonAnalysisHelp.getJsonValue(temp, "coverPic");
			entity.descriptions = JsonAnalysisHelp.getJsonValue(temp,
					"descriptions");
			entity.author = JsonAnalysisHelp.getJsonValue(temp, "author");
			entity.authorName = JsonAnalysisHelp.getJsonValue(temp, "authorName");
			entity.authorFans = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "authorFans"));
			// Unlike the other numbers, albumId is parsed directly, so a null, empty or "null"
			// value raises NumberFormatException and stops the whole array.
			entity.albumId = Integer.parseInt(JsonAnalysisHelp.getJsonValue(
					temp, "albumId"));
			entity.keyWords = JsonAnalysisHelp.getJsonValue(temp, "keyWords");
			entity.label = JsonAnalysisHelp.getJsonValue(temp, "label");
			entity.market = JsonAnalysisHelp.getJsonValue(temp, "market");
			entity.name = JsonAnalysisHelp.getJsonValue(temp, "name");
			entity.operator = JsonAnalysisHelp.getJsonValue(temp, "operator");
			entity.title = JsonAnalysisHelp.getJsonValue(temp, "title");
			entity.operator = JsonAnalysisHelp.getJsonValue(temp, "operator");
			entity.authRank = IntegerIsNull(JsonAnalysisHelp.getJsonValue(
					temp, "authRank"));
			// buyNum goes through the int helper, so a value beyond the int range throws
			// NumberFormatException even though the field is long.
			entity.buyNum = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"buyNum"));
			entity.collectNum = IntegerIsNull(JsonAnalysisHelp.getJsonValue(
					temp, "collectNum"));
			entity.commentNum = IntegerIsNull(JsonAnalysisHelp.getJsonValue(
					temp, "commentNum"));
			entity.downNum = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"downNum"));
			entity.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "id"));
			entity.isInuse = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"isInuse"));
			entity.isShelves = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"isShelves"));
			entity.popular = LongIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"popular"));
			entity.price = DoubleIsNull(JsonAnalysisHelp.getJsonValue(temp,
					"price"));
			// Key names differ from parseAlbumEntity: packagePrice here against pricePackage
			// there, and album_auth_status here against auth there.
			entity.packagePrice = DoubleIsNull(JsonAnalysisHelp.getJsonValue(temp, "packagePrice"));
			entity.discount = DoubleIsNull(JsonAnalysisHelp.getJsonValue(temp,"discount"));
			entity.shelvesTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp, "shelvesTime"));
			entity.star = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "star"));
			entity.status = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "status"));
			entity.type = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,	"type"));
			entity.updateSize = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"updateSize"));
			entity.updateTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp,"updateTime"));
			entity.upNum = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "upNum"));
			entity.album_auth_status = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "album_auth_status"));
			List.add(entity);
		}
		return List;
	}

	// 由于字段会出现null的情况，所以对非字符串的元素进行单独判断，出现null就把它的值设置为0
	private static int IntegerIsNull(String tempJson) {
		// The literal text "null" is checked as well as a null reference because the value arrives
		// as a string. For example, "42" gives 42, while "4.5" or "abc" throws
		// NumberFormatException.
		if (!"null".equals(tempJson) && tempJson != null && !"".equals(tempJson)) {
			return Integer.parseInt(tempJson);
		} else {
			return 0;
		}
	}

	/**
	 * Same rule as IntegerIsNull but with Long.parseLong; the boxed Long result is unboxed when it
	 * is assigned to the long fields.
	 */
	private static Long LongIsNull(String tempJson) {
		if (!"null".equals(tempJson) && tempJson != null && !"".equals(tempJson)) {
			return Long.parseLong(tempJson);
		} else {
			return Long.valueOf(0L);
		}
	}

	/**
	 * Same rule with Double.parseDouble, so "9.9" gives 9.9 and an empty value gives 0.0, not the
	 * NaN that optDouble yields in parseAlbumEntity.
	 */
	private static Double DoubleIsNull(String tempJson) {
		if (!"null".equals(tempJson) && tempJson != null && !"".equals(tempJson)) {
			return Double.parseDouble(tempJson);
		} else {
			return 0.0;
		}
	}


	/**
	 * 将cursor解析成AlbumEntity
	 * @param cursor
	 * @return
	 */
	public static AlbumEntity parseCursor(Cursor cursor) {
		AlbumEntity albumEntity = null;
		// Returns null for a null or empty cursor. It reads the row at the cursor's current
		// position without moving the cursor, so the caller must position it first, for example
		// with moveToFirst; at the initial position -1 the getters throw.
		if (cursor != null && cursor.getCount() > 0) {
			albumEntity = new AlbumEntity();
			// getColumnIndex gives -1 for a missing column, and reading index -1 fails; only
			// last_read_time uses getColumnIndexOrThrow.
			albumEntity.albumId = cursor.getInt(cursor
					.getColumnIndex("album_id"));
			albumEntity.author = cursor.getString(cursor
					.getColumnIndex("_author"));
			albumEntity.authorName = cursor.getString(cursor
					.getColumnIndex("authorName"));	
			albumEntity.isUp = cursor.getInt(cursor.getColumnIndex("isUp"));	
			albumEntity.authorFans = cursor.getInt(cursor.getColumnIndex("_authorFans"));
			albumEntity.authRank = cursor.getInt(cursor
					.getColumnIndex("auth_rank"));
			// Column names differ from field names: discription for descriptions, cp for operator,
			// _tag for label and cover_url for coverPic.
			albumEntity.descriptions = cursor.getString(cursor
					.getColumnIndex("discription"));
			albumEntity.lastEpisodeId = cursor.getLong(cursor
					.getColumnIndex("lastepisodeid"));
			albumEntity.lastEpisodeOrder = cursor.getInt(cursor
					.getColumnIndex("lastepisodeorder"));
			albumEntity.name = cursor.getString(cursor
					.getColumnIndex("_name"));
			albumEntity.popular = cursor.getLong(cursor
					.getColumnIndex("popular"));
			albumEntity.status = cursor.getInt(cursor
					.getColumnIndex("status"));
			albumEntity.operator = cursor.getString(cursor
					.getColumnIndex("cp"));
			albumEntity.label = cursor.getString(cursor
					.getColumnIndex("_tag"));
			albumEntity.coverPic = cursor.getString(cursor
					.getColumnIndex("cover_url"));
			albumEntity.title = cursor.getString(cursor
					.getColumnIndex("_title"));
			// updateTime is set here from lastupdate and then overwritten from update_time; save
			// and update write the same value to both columns.
			albumEntity.updateTime = cursor.getLong(cursor
					.getColumnIndex("lastupdate"));
			albumEntity.upNum  = cursor.getInt(cursor
					.getColumnIndex("up_num"));
			albumEntity.commentNum  = cursor.getInt(cursor
					.getColumnIndex("comment_num"));
			albumEntity.collect = cursor.getInt(cursor
					.getColumnIndex("collect"));
			albumEntity.price= cursor.getDouble(cursor
					.getColumnIndex("price"));
			albumEntity.packagePrice= cursor.getDouble(cursor.getColumnIndex("pricePackage"));
			albumEntity.discount= cursor.getDouble(cursor.getColumnIndex("discount"));
			albumEntity.updateSize = cursor.getInt(cursor
					.getColumnIndex("update_size"));
			albumEntity.updateTime = cursor.getLong(cursor
					.getColumnIndex("update_time"));  
			// id is not read, so it stays 0, and every entity built here equals every other under
			// equals and hashCode. buyNum, star, type and several other fields also keep their
			// defaults.
			albumEntity.lastReadTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_read_time"));
		}
		return albumEntity;
	}

	/**
	 * 将cursor解析成List集合
	 * 
	 * @param cursor
	 * @return
	 */
	public static List<AlbumEntity> parseCursorList(Cursor cursor) {
		List<AlbumEntity> list = null;
		// A null cursor gives null, and a cursor with no further rows gives an empty list.
		// moveToNext starts from the row after the current position, so a fresh cursor yields
		// every row, but one already moved to the first row skips it. The cursor is not closed
		// here.
		if (cursor != null) {
			list = new ArrayList<AlbumEntity>();
			while (cursor.moveToNext()) {
				// Each row maps columns exactly as parseCursor does, so a column change must be
				// made in both methods.
				AlbumEntity albumEntity = new AlbumEntity();
				albumEntity.albumId = cursor.getInt(cursor
						.getColumnIndex("album_id"));
				albumEntity.author = cursor.getString(cursor
						.getColumnIndex("_author"));
				albumEntity.authorName = cursor.getString(cursor
						.getColumnIndex("authorName"));
				albumEntity.isUp = cursor.getInt(cursor.getColumnIndex("isUp"));	
				albumEntity.authorFans = cursor.getInt(cursor
						.getColumnIndex("_authorFans"));
				albumEntity.authRank = cursor.getInt(cursor
						.getColumnIndex("auth_rank"));
				albumEntity.descriptions = cursor.getString(cursor
						.getColumnIndex("discription"));
				albumEntity.lastEpisodeId = cursor.getLong(cursor
						.getColumnIndex("lastepisodeid"));
				albumEntity.lastEpisodeOrder = cursor.getInt(cursor
						.getColumnIndex("lastepisodeorder"));
				albumEntity.name = cursor.getString(cursor
						.getColumnIndex("_name"));
				albumEntity.popular = cursor.getLong(cursor
						.getColumnIndex("popular"));
				albumEntity.status = cursor.getInt(cursor
						.getColumnIndex("status"));
				albumEntity.operator = cursor.getString(cursor
						.getColumnIndex("cp"));
				albumEntity.label = cursor.getString(cursor
						.getColumnIndex("_tag"));
				albumEntity.coverPic = cursor.getString(cursor
						.getColumnIndex("cover_url"));
				albumEntity.title = cursor.getString(cursor
						.getColumnIndex("_title"));
				albumEntity.updateTime = cursor.getLong(cursor
						.getColumnIndex("lastupdate"));
				albumEntity.upNum  = cursor.getInt(cursor
						.getColumnIndex("up_num"));
				albumEntity.commentNum  = cursor.getInt(cursor
						.getColumnIndex("comment_num"));
				albumEntity.collect = cursor.getInt(cursor
						.getColumnIndex("collect"));
				albumEntity.price= cursor.getDouble(cursor
						.getColumnIndex("price"));
				albumEntity.packagePrice= cursor.getDouble(cursor.getColumnIndex("pricePackage"));
				albumEntity.discount= cursor.getDouble(cursor.getColumnIndex("discount"));
				albumEntity.updateSize = cursor.getInt(cursor
						.getColumnIndex("update_size"));
				albumEntity.updateTime = cursor.getLong(cursor
						.getColumnIndex("update_time"));  
				albumEntity.lastReadTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_read_time"));
				list.add(albumEntity);
			}
		}
		return list;
	}
	
	
	/**
	 * 更新数据
	 * 
	 * @param context
	 * @param album
	 * @param tempValue
	 * @return
	 */
	public static int update(Context context, AlbumEntity album,
			ContentValues tempValue) {
		DebugUtil.logVerbose(TAG, "update");
		// Adds to the caller's ContentValues, so any entries it already holds are written too.
		// Identity columns such as _name, _title, cover_url and _author are left untouched, and
		// collect is not written.
		tempValue.put("down_num", album.downNum);
		tempValue.put("lastupdate", album.updateTime);
		tempValue.put("last_request_time", album.lastRequestTime);
		tempValue.put("status", album.status);
		tempValue.put("up_num", album.upNum);
		tempValue.put("isUp", album.isUp);
		DebugUtil.logVerbose(TAG, "update===" + album.isUp);
		tempValue.put("comment_num", album.commentNum);
		tempValue.put("popular", album.popular);
		tempValue.put("auth_rank", album.authRank);
		tempValue.put("price", album.price);
		tempValue.put("pricePackage", album.packagePrice);
		tempValue.put("discount", album.discount);
		tempValue.put("buyed", album.album_auth_status);
		tempValue.put("update_time", album.updateTime);
		tempValue.put("update_size", album.updateSize);
		tempValue.put("_authorFans", album.authorFans);
		tempValue.put("_tag", album.label);
		// The WHERE clause is built by concatenating the int albumId, for example album_id = 1024,
		// and no selection arguments are passed. The result is the row count DbService.update
		// reports.
		int count =  DbService.update(context, "album", tempValue,
				"album_id" + " = " + album.albumId, null);  
		DebugUtil.logVerbose(TAG, "count===" + count);
		return count;
	}

	
	
	/**
	 * 保存数据
	 * 
	 * @param context
	 * @param album
	 * @param tempValue
	 */
	public static void save(Context context, AlbumEntity album, ContentValues tempValue) {
		DebugUtil.logVerbose(TAG, "save");
		// Like update, this fills the caller's ContentValues. It writes every column parseCursor
		// reads except collect, lastepisodeid, lastepisodeorder and last_read_time, plus down_num,
		// last_request_time and buyed, which no parser here reads.
		tempValue.put("album_id", album.albumId);
		tempValue.put("_author", album.author);
		tempValue.put("authorName", album.authorName);
		tempValue.put("isUp", album.isUp);
		tempValue.put("_authorFans", album.authorFans);
		tempValue.put("cover_url", album.coverPic);
		tempValue.put("discription", album.descriptions);
		tempValue.put("down_num", album.downNum);
		tempValue.put("lastupdate", album.updateTime);
		tempValue.put("_name", album.name);
		tempValue.put("popular", album.popular);
		tempValue.put("status", album.status);
		tempValue.put("_title", album.title);
		tempValue.put("up_num", album.upNum);
		tempValue.put("comment_num", album.commentNum);
		tempValue.put("cp", album.operator);
		tempValue.put("last_request_time", album.lastRequestTime);
		tempValue.put("auth_rank", album.authRank);
		tempValue.put("price", album.price);
		tempValue.put("pricePackage", album.packagePrice);
		tempValue.put("discount", album.discount);
		tempValue.put("buyed", album.album_auth_status);
		tempValue.put("update_time", album.updateTime);
		tempValue.put("update_size", album.updateSize);
		tempValue.put("_tag", album.label);
		DbService.save(context, "album", tempValue);
	}

}

/*
 * Converts a user record between three forms: a server JSON object, a row of the local "user"
 * table, and this plain holder of public fields. parseJsonObject builds an instance from JSON.
 * saveUser inserts it through DbService, and uodateUser rewrites the row matched by uid; both
 * stamp lastRequestTime with the current clock. parseCursor reads a row back, including the local
 * _id and some columns that the JSON path never fills.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvalor.rocket.db.DbService;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Server-side user id, taken from the JSON "id" key; uodateUser also uses it to pick the row
	 * it rewrites.
	 */
	public long uid;
	public String uuid;
	public int vipLevel;
	public long totalScore;
	public long phoneNum;
	/**
	 * phoneInfo, passcode and qubi are filled only by parseCursor; the JSON parser and both write
	 * methods leave them untouched.
	 */
	public String phoneInfo;
	public String passcode;
	public String nickName;
	public long qubi;
	public String signature;
	public String avatarPic;
	public String token;
	public int fansNum;
	public int followNum;
	public int point;
	public int pointToday;
	public int pointTotal;
	public String inviteCode;
	public int experience;
	public int visit;
	public long sheifStatus;
	public long messageStatus;
	public String meStatus;
	public String myMessageList;
    /**
     * Local row id read from the _id column; only parseCursor sets it, and neither write method
     * stores it.
     */
    public int id;
    /**
     * Millisecond timestamp of the last save or update, as read back by parseCursor; being a boxed
     * Long, it stays null on instances built from JSON.
     */
    public Long lastRequestTime;
    public String authorId;
	/**
	 * Only "id" is required: getLong throws when it is absent or not numeric, and the catch then
	 * returns null. Every other key goes through opt, so a missing string becomes "" and a missing
	 * number becomes 0.
	 */
	public static User parseJsonObject(JSONObject data) {
		User user = null;
		try {
			user = new User();
			user.uid = data.getLong("id");
			user.uuid = data.optString("uuid");
			user.signature = data.optString("remarks");
			user.phoneNum = data.optLong("phoneNumber");
			user.nickName = data.optString("nickName");
			user.avatarPic = data.optString("userPic");
			// The same "point" key fills both totalScore and point below.
			user.totalScore = data.optLong("point");
			user.vipLevel = data.optInt("vip");
			user.fansNum = data.optInt("fansNum");
			user.followNum = data.optInt("followNum");
			user.token = data.optString("token");
			user.point = data.optInt("point");
			user.pointToday = data.optInt("pointToday");
            user.pointTotal = data.optInt("pointTotal");
            user.inviteCode = data.optString("inviteCode");
            user.experience = data.optInt("experience");
            user.visit = data.optInt("visit");
            user.sheifStatus = data.optLong("sheifStatus");
            user.messageStatus = data.optLong("messageStatus");
            user.meStatus = data.optString("meStatus");
            user.myMessageList = data.optString("myMessageList");
            user.authorId = data.optString("authorId");
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}

		return user;
	}
	
	/**
	 * Inserts one row into the user table with every JSON-derived field plus the current time; it
	 * does not write _id, phoneInfo, passcode or qubi.
	 */
	public static void saveUser(Context mContext,User user) {
		ContentValues cv=new ContentValues();
		cv.put("uid",user.uid);
		cv.put("avatar_url",user.avatarPic);
		cv.put("nickname",user.nickName);
		cv.put("phone_num",user.phoneNum);
		cv.put("signature",user.signature);
		cv.put("total_score",user.totalScore);
		cv.put("uuid",user.uuid);
		cv.put("vip_level",user.vipLevel);
		cv.put("token",user.token);
		cv.put("point",user.point);
		cv.put("pointToday",user.pointToday);
		cv.put("pointTotal",user.pointTotal);
		cv.put("inviteCode",user.inviteCode);
		cv.put("experience",user.experience);
		cv.put("visit",user.visit);
		cv.put("sheifStatus",user.sheifStatus);
		cv.put("messageStatus",user.messageStatus);
		cv.put("meStatus",user.meStatus);
		cv.put("myMessageList",user.myMessageList);

		// Taken from the clock at write time rather than from the object, so the row records when
		// it was last stored.
		cv.put("lastRequestTime",System.currentTimeMillis());
        cv.put("authorId",user.authorId);
		DbService.save(mContext, "user", cv);
		
	}
	
	/**
	 * Writes the same columns as saveUser except uid, which instead selects the row. The where
	 * clause concatenates the numeric uid, so uid 42 gives "uid=42".
	 */
	public static void uodateUser(Context mContext,User user) {
		ContentValues cv=new ContentValues();
		cv.put("avatar_url",user.avatarPic);
		cv.put("nickname",user.nickName);
		cv.put("phone_num",user.phoneNum);
		cv.put("signature",user.signature);
		cv.put("total_score",user.totalScore);
		cv.put("uuid",user.uuid);
		cv.put("vip_level",user.vipLevel);
		cv.put("token",user.token);

        cv.put("point",user.point);
        cv.put("pointToday",user.pointToday);
        cv.put("pointTotal",user.pointTotal);
        cv.put("inviteCode",user.inviteCode);
        cv.put("experience",user.experience);
        cv.put("visit",user.visit);
        cv.put("sheifStatus",user.sheifStatus);
        cv.put("messageStatus",user.messageStatus);
        cv.put("meStatus",user.meStatus);
        cv.put("myMessageList",user.myMessageList);
        cv.put("lastRequestTime",System.currentTimeMillis());
        cv.put("authorId",user.authorId);
		DbService.update(mContext, "user", cv, "uid="+user.uid, null);
		
	}
	
	/**
	 * Reads whatever row the cursor currently points at. It only checks that the cursor is
	 * non-null and has rows, so the caller must already have moved it onto a row. It returns null
	 * for a null or empty cursor.
	 */
	public static User parseCursor(Cursor cursor) {
		User user = null;
		if (cursor != null && cursor.getCount() != 0) {
			user = new User();
			// getColumnIndex returns -1 for a column missing from the result, so the query must
			// include every column read here.
			user.id = cursor.getInt(cursor.getColumnIndex("_id"));
			user.uid = cursor.getLong(cursor.getColumnIndex("uid"));
			user.vipLevel = cursor.getInt(cursor.getColumnIndex("vip_level"));
			user.totalScore = cursor.getLong(cursor.getColumnIndex("total_score"));
			user.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
			user.phoneNum = cursor.getLong(cursor.getColumnIndex("phone_num"));
			user.phoneInfo = cursor.getString(cursor.getColumnIndex("PHONEINFO"));
			user.passcode = cursor.getString(cursor.getColumnIndex("passcode"));
			user.nickName = cursor.getString(cursor.getColumnIndex("nickname"));
			user.qubi=cursor.getLong(cursor.getColumnIndex("qubi"));
			user.signature=cursor.getString(cursor.getColumnIndex("signature"));
			user.avatarPic=cursor.getString(cursor.getColumnIndex("avatar_url"));
			user.token=cursor.getString(cursor.getColumnIndex("token"));
			user.point=cursor.getInt(cursor.getColumnIndex("point"));
			user.pointToday=cursor.getInt(cursor.getColumnIndex("pointToday"));
            user.pointTotal=cursor.getInt(cursor.getColumnIndex("pointTotal"));
            user.inviteCode=cursor.getString(cursor.getColumnIndex("inviteCode"));
            user.experience=cursor.getInt(cursor.getColumnIndex("experience"));
            user.visit=cursor.getInt(cursor.getColumnIndex("visit"));
            user.sheifStatus=cursor.getLong(cursor.getColumnIndex("sheifStatus"));
            user.messageStatus=cursor.getLong(cursor.getColumnIndex("messageStatus"));
            user.meStatus=cursor.getString(cursor.getColumnIndex("meStatus"));
            user.myMessageList=cursor.getString(cursor.getColumnIndex("myMessageList"));

            user.lastRequestTime=cursor.getLong(cursor.getColumnIndex("lastRequestTime"));
            // Logs the stored timestamp at error level under the tag "tag".
            Log.e("tag",user.lastRequestTime+"用户数据上次更新时间");
            user.authorId=cursor.getString(cursor.getColumnIndex("authorId"));
		}

		return user;
	}

	
}

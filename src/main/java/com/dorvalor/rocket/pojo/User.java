/*
 * Holds a user's account data; the only constructor fills it from a database row, reading the
 * PROJECTION columns by position.
 */
package com.dorvalor.rocket.pojo;

import android.database.Cursor;

public class User {
    public static final String[] PROJECTION = { "uid",
            "uuid", "phone_num", "qubi",
            "nickname"};

    public long id;
    public String nickName;
    public String phoneNum;
    public String phoneInfo;
    public String uuid;
    public long uid;
    public int qubi;
    public String passcode;

    /**
     * uid, uuid, phone number, qubi and nickname come from indices 0 to 4; id, phoneInfo and
     * passcode keep their defaults.
     */
    public User(Cursor c) {
        this.uid = c.getLong(0);
        this.uuid = c.getString(1);
        this.phoneNum = c.getString(2);
        this.qubi = c.getInt(3);
        this.nickName = c.getString(4);
    }
}

/*
 * Opens the app's SQLite database through one process-wide helper, creates all tables on first
 * open, and migrates older databases when the version changes. getInstance binds the single
 * instance to the application context, which onUpgrade uses to look up raw migration scripts.
 * onUpgrade runs the per-version scripts in order. For upgrades that cross version 5, it then
 * copies download state from the separate download database into episode rows. onCreate and
 * onUpgrade each run inside one transaction, and a SQLException is only logged, so its schema
 * changes are rolled back rather than committed.
 */
package com.dorvalor.rocket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvalor.rocket.util.DebugUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DebugUtil.makeTag(DatabaseHelper.class);
    private Context ctx;
    private static DatabaseHelper sInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one helper. Storing the application
     * context keeps the long-lived instance from holding on to an Activity.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        // Raising this version number makes the framework call onUpgrade with the stored and new
        // versions, which in turn looks for a raw script for each step.
        super(context, "rocket.db", null, 9);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugUtil.logVerbose(TAG, "onCreate");
        String sql = null;
        try {
            db.beginTransaction();
            // album_id holds the album's own id, separate from the _id row key; the episode and
            // comemnt_notification_entry tables reference album_id, not _id, in their foreign
            // keys.
            sql = "CREATE TABLE album(_id INTEGER PRIMARY KEY,album_id INTEGER,cover_url TEXT,_title TEXT,recommand_cover_url TEXT,_name TEXT,discription TEXT,_author TEXT,authorName TEXT,isUp INTEGER DEFAULT 0,_authorFans INTEGER,_tag TEXT,status INTEGER,cp TEXT,popular INTEGER,collect INTEGER DEFAULT 1,up_num INTEGER DEFAULT 0,down_num INTEGER DEFAULT 0,comment_num INTEGER DEFAULT 0,up_down_staus INTEGER DEFAULT 0,lastupdate INTEGER,last_request_time INTEGER DEFAULT 0,lastepisodeid INTEGER DEFAULT 0,lastepisodeorder INTEGER DEFAULT 0,local INTEGER DEFAULT 0, INTEGER DEFAULT 0,auth_rank INTEGER DEFAULT 0,price DOUBLE DEFAULT 0,pricePackage DOUBLE DEFAULT 0,discount DOUBLE DEFAULT 0,buyed INTEGER DEFAULT 0,update_size INTEGER DEFAULT 0,update_time INTEGER DEFAULT 0,last_read_time INTEGER DEFAULT 0,_episode_count INTEGER DEFAULT 0);";
            db.execSQL(sql);

            sql = "CREATE TABLE episode(_id INTEGER PRIMARY KEY,eid INTEGER,worke_id INTEGER,album_id INTEGER,name TEXT,_order INTEGER,last_read_time INTEGER,last_read_page INTEGER,price INTEGER,work_type INTEGER DEFAULT 1,unLock INTEGER DEFAULT 1,download_status INTEGER DEFAULT 0,download_progress INTEGER DEFAULT 0,download_size INTEGER,_lastmod INTEGER DEFAULT 0,_currentBytes INTEGER DEFAULT 0,_lastbytes INTEGER DEFAULT 0,zipurl TEXT,pagebaseurl TEXT,pages INTEGER DEFAULT 0,habit INTEGER DEFAULT 0, foreign key (album_id) references album (album_id));";
            db.execSQL(sql);

            sql = "CREATE TABLE user (_id INTEGER PRIMARY KEY,uid INTEGER DEFAULT 0,vip_level INTEGER DEFAULT 0,total_score INTEGER DEFAULT 0,signature TEXT,uuid TEXT,phone_num INTEGER,PHONEINFO TEXT,passcode TEXT,nickname TEXT,avatar_url TEXT,qubi INTEGER DEFAULT 0,token TEXT,point INTEGER DEFAULT 0,pointToday INTEGER DEFAULT 0,pointTotal INTEGER DEFAULT 0,inviteCode TEXT,experience INTEGER DEFAULT 0,visit INTEGER DEFAULT 0,sheifStatus INTEGER DEFAULT 0,lastRequestTime INTEGER DEFAULT 0,messageStatus INTEGER DEFAULT 0,meStatus TEXT,myMessageList TEXT,authorId TEXT);";
            db.execSQL(sql);

            sql = "CREATE TABLE product (_id INTEGER PRIMARY KEY,pid INTEGER,name TEXT,start_time INTEGER,expire_time INTEGER,remain_quantity INTEGER,total_quantity INTEGER);";
            db.execSQL(sql);

            sql = "CREATE TABLE recharge (_id INTEGER PRIMARY KEY,uid INTEGER,recharge_id TEXT,recharge_status INTEGER DEFAULT 0);";
            db.execSQL(sql);

            // The table name is spelled comemnt_notification_entry, so queries against this table
            // must use that exact spelling.
            sql = "CREATE TABLE comemnt_notification_entry (_id INTEGER PRIMARY KEY,commend_content \tTEXT, comment_id integer,album_id integer, foreign key (album_id )  references album ( album_id ));";
            db.execSQL(sql);

            // mid is the primary key itself, so inserting a second row with the same mid fails
            // instead of adding a duplicate.
            sql = "CREATE TABLE dynamic_list_entry (mid INTEGER PRIMARY KEY,is_praise INTEGER DEFAULT 0);";
            db.execSQL(sql);

            // This table has no primary key or unique column, so repeated saves of the same
            // album_id produce separate rows.
            sql = "CREATE TABLE user_collect (album_id INTEGER ,cover_url TEXT ,update_size INTEGER ,update_time  INTEGER ,custom_id  INTEGER ,_name TEXT);";
            db.execSQL(sql);

            sql = "CREATE TABLE user_searchhistory (_id INTEGER PRIMARY KEY,id INTEGER ,keyWords TEXT ,addTime INTEGER );";
            db.execSQL(sql);

            // The transaction is marked successful only after every statement has run. A failure
            // in any CREATE skips this line, and endTransaction then rolls back all the tables
            // together.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugUtil.logError(TAG, e.toString(), e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugUtil.logVerbose(TAG, "oldVersion=" + oldVersion + " newVersion"
                + newVersion);
        try {
            db.beginTransaction();
            // runs each raw migration script from_N_to_N+1 that exists
            for (int i = oldVersion; i < newVersion; i++) {
                DebugUtil.logVerbose(TAG, "oldVersion==" + oldVersion);
                String migrationFileName = String.format("from_%d_to_%d", i, i + 1);
                int migrationFileResId = ctx.getResources().getIdentifier(
                        migrationFileName, "raw", ctx.getPackageName());
                if (migrationFileResId != 0) {
                    DebugUtil.logVerbose(TAG, "execute");
                    DatabaseUtils.getDatabaseUtilsInstance().readAndExecuteSQLScript(db, ctx, migrationFileResId);
                }else {
                    DebugUtil.logVerbose(TAG, "not found file");
                }
            }
            // The download copy runs whenever the upgrade crosses version 5.
            if (oldVersion < 5 && newVersion >= 5) {
                // copies download state from the download database into the episode table
                RocketDownloadProvider.DatabaseHelper dorvalorDownloadDb = RocketDownloadProvider.DatabaseHelper.getDatabaseHelper(ctx);
                // The copy reads through the download provider's own helper and database, not
                // through db, so these reads are outside the upgrade transaction.
                SQLiteDatabase downLoadDatabase = dorvalorDownloadDb.getReadableDatabase();
                // Each download row is matched to the episode whose eid equals its episodeid.
                // Episode rows with no match are left unchanged, and download rows with no
                // matching episode update nothing.
                Cursor cursorDownLoading = downLoadDatabase.query(
                        "dorvalor_downloads", new String[] {
                                "episodeid",
                                "_currentBytes",
                                "_lastbytes",
                                "_lastmod",
                                "_status",
                                "_totalbytes",
                                "_uri" }, null, null,
                        null, null, "episodeid" + " asc");
                // When the download table is empty, moveToFirst fails, no episode is touched, and
                // the cursor is still closed below.
                if (cursorDownLoading.moveToFirst()) {
                    // One ContentValues object is reused for every row and cleared after each
                    // update, so no values from one row carry over into the next.
                    ContentValues cv = new ContentValues();
                    while (!cursorDownLoading.isAfterLast()) {
                        long currentBytes = cursorDownLoading
                                .getLong(cursorDownLoading
                                        .getColumnIndex("_currentBytes"));
                        long totalBytes = cursorDownLoading
                                .getLong(cursorDownLoading
                                        .getColumnIndex("_totalbytes"));
                        int status = cursorDownLoading
                                .getInt(cursorDownLoading
                                        .getColumnIndex("_status"));
                        // Status values 1 to 4 are all stored as 3. A status of 0, or 5 and above,
                        // is copied unchanged.
                        if (status != 0
                                && status < 5) {
                            status = 3;
                        }
                        cv.put("download_status", status);
                        cv.put("_currentBytes",
                                currentBytes);
                        cv.put("_lastbytes",
                                cursorDownLoading
                                        .getLong(cursorDownLoading
                                                .getColumnIndex("_lastbytes")));
                        cv.put("_lastmod",
                                cursorDownLoading
                                        .getLong(cursorDownLoading
                                                .getColumnIndex("_lastmod")));
                        cv.put("zipurl",
                                cursorDownLoading
                                        .getString(cursorDownLoading
                                                .getColumnIndex("_uri")));
                        // With 250 of 1000 bytes, progress is 25. Float division by a total of 0
                        // gives NaN when current is 0, which casts to 0, and infinity when current
                        // is above 0, which casts to Integer.MAX_VALUE.
                        int progress = (int) (((float) currentBytes) * 100 / ((float) totalBytes));
                        cv.put("download_progress", progress);
                        db.update(
                                "episode",
                                cv,
                                "eid" + "=?",
                                new String[] { String
                                        .valueOf(cursorDownLoading
                                                .getLong(cursorDownLoading
                                                        .getColumnIndex("episodeid"))) });
                        cv.clear();
                        cursorDownLoading.moveToNext();
                    }
                }
                cursorDownLoading.close();
            }
            // The raw scripts and the download copy commit together only if neither throws a
            // SQLException. Other exception types still end the transaction uncommitted in finally
            // and then propagate.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugUtil.logError(TAG, e.toString(), e);
        } finally {
            db.endTransaction();
        }
    }
}

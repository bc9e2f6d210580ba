package com.dorvalor.rocket.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorvalor.rocket.util.DebugUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the SQL migration scripts that ship as raw resources.
 */
public class DatabaseUtils {

	private static final String TAG = DebugUtil.makeTag(DatabaseUtils.class);

	private static DatabaseUtils sInstance;

	/**
	 * Lazily creates one shared instance; synchronized so two threads can't each make their own.
	 */
	public static synchronized DatabaseUtils getDatabaseUtilsInstance() {
		if (sInstance == null) {
			sInstance = new DatabaseUtils();
		}
		return sInstance;
	}

	/**
	 * Executes each statement of the raw script, one per ';', skipping lines that start with
	 * "--". A statement that fails throws SQLException to the caller's transaction.
	 */
	public void readAndExecuteSQLScript(SQLiteDatabase db, Context context, int resId) {
		StringBuilder script = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(resId), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Only whole lines whose first non-blank characters are "--" are dropped; a
					// "--" later in a line stays in the script.
					if (!line.trim().startsWith("--")) {
						script.append(line).append('\n');
					}
				}
			} finally {
				// Closed in finally so the raw resource stream is released even when a read
				// throws.
				reader.close();
			}
		} catch (IOException e) {
			// A read failure is only logged: nothing of the script runs and the caller isn't told.
			DebugUtil.logError(TAG, "reading script " + resId, e);
			return;
		}
		// Statements are cut at every ';', so a script may use ';' only to end statements. For
		// "A;\nB;\n" the pieces are "A", "\nB" and "\n", and the blank last one is skipped.
		for (String statement : script.toString().split(";")) {
			if (statement.trim().length() > 0) {
				DebugUtil.logVerbose(TAG, statement);
				// Statements before a failing one have already run; only the caller's transaction
				// can undo them.
				db.execSQL(statement);
			}
		}
	}
}

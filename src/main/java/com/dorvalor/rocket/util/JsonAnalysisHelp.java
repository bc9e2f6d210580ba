package com.dorvalor.rocket.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reading the server's JSON: one field as text, and the list of a paged list request.
 */
public class JsonAnalysisHelp {

	private static final String TAG = DebugUtil.makeTag(JsonAnalysisHelp.class);

	/**
	 * 10 s, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * The field as text; "null" when the object lacks it or holds null.
	 */
	public static String getJsonValue(JSONObject object, String key) {
		// isNull is true for a missing key and for JSON null; callers get the text "null", never a
		// null reference.
		if (object == null || object.isNull(key)) {
			return "null";
		}
		// Non-string values come back as text, e.g. 5 as "5".
		return object.optString(key);
	}

	/**
	 * Requests the url and returns the list of its answer, {"code":101,"data":{"list":[...]}}.
	 * A failed request or an answer of another form throws JSONException.
	 */
	public static JSONArray getListJson(String url) throws JSONException {
		String body;
		try {
			body = request(url);
		} catch (IOException e) {
			DebugUtil.logWarn(TAG, "getListJson " + url, e);
			// Wrapped so callers handle one exception type; the cause survives only in the
			// message.
			throw new JSONException("request failed: " + e);
		}
		// Throws JSONException when the body is not an object or lacks data.list.
		return new JSONObject(body).getJSONObject("data").getJSONArray("list");
	}

	private static String request(String urlString) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			// Any status other than 200 is a failure, and the body is not read.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on failure.
			con.disconnect();
		}
	}
}

/*
 * Opens the url with 30-second connect and read timeouts and turns any status other than 200 into
 * an IOException. Otherwise it decodes the body into a Bitmap, closing the stream and the
 * connection on every path.
 */
package com.dorvalor.android.asyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Fetches an image over HTTP and decodes it (called off the main thread).
 */
public class SimpleImageLoade {
	private static final int TIMEOUT = 30 * 1000;

	public static Bitmap getBitmap(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			}
			InputStream in = con.getInputStream();
			try {
				// Null when the body is not a decodable image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}
}

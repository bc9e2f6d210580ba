/*
 * Replacement for android.net.http.AndroidHttpClient, which android-all 15 no longer has: the
 * members the download code calls, over httpclient 4.5's DefaultHttpClient. Like the platform's
 * class it sends the given user agent and follows no redirect (the callers handle them).
 */
package android.net.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
		delegate.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
	}

	/**
	 * Ignores the context and sets no timeouts, unlike the platform class (60 s each).
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}

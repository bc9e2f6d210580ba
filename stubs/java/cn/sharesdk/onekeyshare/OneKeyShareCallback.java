/*
 * Stand-in for the one-key-share result callback (see cn/sharesdk/framework/ShareSDK.java),
 * made with the customer and the text of the share: when a share has gone out it reports it to
 * the app's server (customer/share), as the app's own share buttons do, off the main thread.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import java.net.URLEncoder;

import cn.sharesdk.framework.Platform;

public class OneKeyShareCallback {

	private static final String TAG = DebugUtil.makeTag(OneKeyShareCallback.class);

	private final String customerId;
	private final String description;

	public OneKeyShareCallback(Context context, String customerId, String description) {
		this.customerId = customerId;
		this.description = description;
	}

	public void onComplete(Platform platform) {
		new Thread() {
			@Override
			public void run() {
				try {
					String json = NetApi.getJSONdata(NetApi.SHARE_FEEDBACK
							.replace("customerId=9", "customerId=" + customerId)
							.replace("description=abc",
									"description=" + URLEncoder.encode(description, "utf-8")));
					DebugUtil.logVerbose(TAG, json);
				} catch (Exception e) {
					DebugUtil.logWarn(TAG, "share feedback", e);
				}
			}
		}.start();
	}
}

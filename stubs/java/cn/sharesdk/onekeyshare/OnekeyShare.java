/*
 * Stand-in for ShareSDK's one-key-share screen (see cn/sharesdk/framework/ShareSDK.java), with
 * the members the app calls. Instead of the vendor's platform list it hands the share to the
 * device's own share sheet, as platform "SystemShare": the customize callback may change the
 * text first, and the result callback hears of the share once the sheet is opened.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	private final Platform.ShareParams params = new Platform.ShareParams();
	private String title;
	private String url;
	private OneKeyShareCallback callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setSilent(boolean silent) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		params.setText(text);
	}

	/**
	 * The image is dropped here; ShareSDK's OnekeyShare shares it along with the text.
	 */
	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setCallback(OneKeyShareCallback callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(Context context) {
		Platform platform = new Platform("SystemShare");
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, params);
		}
		String text = params.getText();
		if (url != null && (text == null || !text.contains(url))) {
			text = text == null ? url : text + "  " + url;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		if (callback != null) {
			callback.onComplete(platform);
		}
	}
}

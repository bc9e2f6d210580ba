/*
 * Stand-in for ShareSDK's one-key-share customize callback (see cn/sharesdk/framework/ShareSDK.java):
 * lets the app change what is shared to one platform just before it goes out.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}

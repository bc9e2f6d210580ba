package com.dorvalor.rocket;

/**
 * 阅读页（翻页模式，PrefsUtil.getReadOrentation() != 0）：以 "read_episodeid"、"read_album_name"
 * 打开，在 ImageViewPager 中逐页显示。
 */
public class PortraitViewPagerModeActivity extends BaseActivity {
}

package com.dorvalor.rocket;

/**
 * 阅读页（竖向连续滚动模式）：以 "read_episodeid"、"read_album_name" 打开，承载 rocket.reader 的
 * DocumentView；其 StartPage、EndPage 以本页面为 Context。
 */
public class VerticalReaderActivity extends BaseActivity {
}

package com.dorvalor.rocket;

/**
 * 网页页面：推荐位的网页链接以 "url"、"title" 打开它；这正是 RedPackageMallWebActivity 的工作，
 * 故直接沿用。
 */
public class WebActivity extends RedPackageMallWebActivity {
}

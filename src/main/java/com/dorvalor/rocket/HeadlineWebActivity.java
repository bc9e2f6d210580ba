package com.dorvalor.rocket;

/**
 * 头条链接：类型为链接的头条以 "url" 打开网页，这正是 RedPackageMallWebActivity 的工作，故直接沿用。
 */
public class HeadlineWebActivity extends RedPackageMallWebActivity {
}

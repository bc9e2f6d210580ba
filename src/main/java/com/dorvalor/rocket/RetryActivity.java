/*
 * Base for activities that switch between a progress bar and a retry panel; the three show methods
 * toggle only these two views and leave content views to the subclass. A subclass must assign both
 * fields, through the abstract setupRetryViews hook it implements, before any show method runs.
 * Each screen reports resume and pause to the analytics agent.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 带重试view和进度条的Activity基类
 */
public abstract class RetryActivity extends BaseActivity {

    protected View retryContainer;
    protected View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract void setupRetryViews();

    /**
     * 显示正在加载
     */
    protected void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        retryContainer.setVisibility(View.GONE);
    }

    /**
     * 显示加载失败
     */
    protected void showRetry() {
        progressBar.setVisibility(View.GONE);
        retryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载成功
     */
    protected void showContent() {
        progressBar.setVisibility(View.GONE);
        retryContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}

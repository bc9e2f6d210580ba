/*
 * A tab fragment whose refresh and retry hooks do nothing.
 */
package com.dorvalor.rocket.fragment;

/**
 * 小红包tab
 * 
 */
public class RedPackageFragment extends RetryFragment {

    @Override
    public void refreshView() {

    }

    @Override
    protected void doRetry() {

    }

}

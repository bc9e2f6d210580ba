/*
 * Receives a request's outcome: JSON on success, error text, network failure, completion.
 */
package com.dorvalor.rocket.callback;

public interface RequestCallback {
    public void onSuccess(String jsonStr);
    public void onError(String errMsg);
    public void onNetError();
    public void onFinish();
}

/*
 * Changes the signed-in user's password. The old and new passwords from params[0] and params[1]
 * are hashed and sent with the user and device ids. onPostExecute calls onResetSuccess for a
 * normal reply and onError with the server message for an info reply. onNetError handles an ERROR
 * result or any exception, and cancelling or a cleared activity suppresses every callback.
 */
package com.dorvalor.rocket.aynctask;

import android.os.AsyncTask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.activity.ResetPasswordActivity;
import com.dorvalor.rocket.util.MD5Util;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class ResetPasswordAsyncTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        // Both values are hashed on the worker thread, so the plain passwords are never passed to
        // NetApi.
        String oldPass = MD5Util.getMD5String(params[0]);
        String newPass = MD5Util.getMD5String(params[1]);
        String result = NetApi.resetPassword(MyApplication.UID,MyApplication.UUID,oldPass,newPass);
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mResetPasswordActivity = null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(isCancelled() || mResetPasswordActivity == null){
            return;
        }
        try {
            if (result == "ERROR") {
                mResetPasswordActivity.onNetError();
            } else {
                // Any body not starting with an info object counts as success; its content is not
                // inspected.
                if(result.startsWith("{\"info")) {
                    JSONObject jsonObject = new JSONObject(result);
                    mResetPasswordActivity.onError(jsonObject.getJSONObject("info").getString("info"));
                } else {
                    mResetPasswordActivity.onResetSuccess();
                }

            }
        } catch (Exception e) {
            // A null result throws at startsWith and also ends here.
            mResetPasswordActivity.onNetError();
        }
    }

    public ResetPasswordAsyncTask(ResetPasswordActivity resetPasswordActivity) {
        mResetPasswordActivity = resetPasswordActivity;
    }

    private ResetPasswordActivity mResetPasswordActivity;
}

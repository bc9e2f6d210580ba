/*
 * Runs an update check in the background and reports the outcome as bus events. The task registers
 * itself on the shared bus when it is constructed. doInBackground calls
 * NetWorkRequest.requestUpdate with the first two params as app id and channel. onPostExecute
 * posts RequestFinishEvent, then either an UpdateTaskSuccessEvent filled from the reply or an
 * UpdateTaskFailEvent, and unregisters. Cancellation unregisters instead, because AsyncTask runs
 * either onCancelled or onPostExecute, never both.
 */
package com.dorvalor.pay.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.pay.event.RequestFinishEvent;
import com.dorvalor.pay.event.UpdateTaskFailEvent;
import com.dorvalor.pay.event.UpdateTaskSuccessEvent;
import com.dorvalor.pay.network.NetWorkRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTask extends AsyncTask<String, Void, String> {
    private static final String TAG = UpdateTask.class.getSimpleName();

    public UpdateTask() {
        Log.v(TAG, "UpdateTask()");
        BusProvider.getInstance().register(this);
    }

    @Override
    protected String doInBackground(String... strings) {
        // Needs at least two params; with fewer, the worker throws ArrayIndexOutOfBoundsException.
        String result = NetWorkRequest.requestUpdate(strings[0], strings[1]);
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        BusProvider.getInstance().post(new RequestFinishEvent());
        Log.v(TAG, result);
        if(NetWorkRequest.HTTP_ERROR_OCCURRED.equals(result)) {
            BusProvider.getInstance().post(new UpdateTaskFailEvent());
            BusProvider.getInstance().unregister(this);
        } else {
            try {
                JSONObject rootJSON = new JSONObject(result);
                // code is compared as text, so both numeric 101 and the string "101" match. A
                // missing code, data, app, version or url throws JSONException, which becomes a
                // failure event.
                if("101".equals(rootJSON.get("code").toString())) {
                    JSONObject dataJSON = rootJSON.getJSONObject("data");
                    String appId = dataJSON.getString("app");
                    int versionCode = dataJSON.getInt("version");
                    String downloadUrl = dataJSON.getString("url");
                    UpdateTaskSuccessEvent successEvent = new UpdateTaskSuccessEvent();
                    successEvent.appId = appId;
                    successEvent.versionCode = versionCode;
                    successEvent.downloadUrl = downloadUrl;
                    BusProvider.getInstance().post(successEvent);
                } else {
                    BusProvider.getInstance().post(new UpdateTaskFailEvent());
                }
            } catch (JSONException e) {
                Log.v(TAG, "exception parse request update task response", e);
                BusProvider.getInstance().post(new UpdateTaskFailEvent());
            } finally {
                // Unregisters whether parsing succeeded or threw.
                BusProvider.getInstance().unregister(this);
            }
        }
    }
}

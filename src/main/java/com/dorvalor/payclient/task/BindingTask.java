/*
 * Runs a four-argument binding request off the main thread and turns the server's reply into a
 * login success or failure event on the shared bus. The task registers itself on the bus when it
 * is built and unregisters on each exit path: cancellation, the "ERROR" reply, or after parsing. A
 * reply whose code is 101 yields a LoginSuccessEvent carrying name, openId and openUUID from its
 * data object. Any other code forwards the reply's info text as the failure message.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.LoginFailEvent;
import com.dorvalor.payclient.event.LoginSuccessEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingTask extends AsyncTask<String, Void, String>{

  private static final String TAG = BindingTask.class.getSimpleName();
  public BindingTask() {
    DebugUtil.logVerbose(TAG, "BindingTask()");
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    // Needs at least four params; with fewer, indexing throws ArrayIndexOutOfBoundsException on
    // the worker thread.
    String token = NetApi.bindingRequest(params[0], params[1], params[2], params[3]);
    return token;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    BusProvider.getInstance().unregister(this);
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new LoginFailEvent("网络错误"));
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.getInt("code") == 101) {
          JSONObject data = jsonObject.getJSONObject("data");
          LoginSuccessEvent event = new LoginSuccessEvent(data.getString("name"), data.getString("openId")
              , data.getString("openUUID"));
          BusProvider.getInstance().post(event);
        } else {
          BusProvider.getInstance().post(new LoginFailEvent(jsonObject.getString("info")));
        }
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, "ERROR");
        BusProvider.getInstance().post(new LoginFailEvent("解析失败"));
      } finally {
        BusProvider.getInstance().unregister(this);
      }
    }
  }
}

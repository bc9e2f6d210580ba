/*
 * Submits a four-argument password change in the background and reports success or failure on the
 * bus, posting a RequestFinishEvent first in onPostExecute. The task registers when it is
 * constructed. It unregisters when cancelled, on the "ERROR" reply, or in the finally after
 * parsing, so each instance listens for only one run.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.ModifyPasswordFailEvent;
import com.dorvalor.payclient.event.ModifyPasswordSuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordTask extends AsyncTask<String, Void, String> {

  private static final String TAG = ModifyPasswordTask.class.getSimpleName();

  public ModifyPasswordTask() {
    DebugUtil.logVerbose(TAG, "ModifyPasswordTask()");
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    String msg = NetApi.modifyPasswdRequest(params[0], params[1], params[2], params[3]);
    return msg;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    BusProvider.getInstance().post(new RequestFinishEvent());
    // The finally below belongs to the parsing branch only, which is why this branch unregisters
    // on its own.
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new ModifyPasswordFailEvent("网络错误"));
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.getInt("code") == 101) {
          // A code-101 reply must still carry a data object; without one getJSONObject throws and
          // the catch posts a failure instead of success.
          JSONObject data = jsonObject.getJSONObject("data");
          ModifyPasswordSuccessEvent event = new ModifyPasswordSuccessEvent();

          BusProvider.getInstance().post(event);
        } else {
          // Any code other than 101 passes the server's info text through as the failure message;
          // a missing info key ends in the catch.
          BusProvider.getInstance().post(new ModifyPasswordFailEvent(jsonObject
              .getString("info")));
        }
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, "ERROR");
        BusProvider.getInstance().post(new ModifyPasswordFailEvent("解析失败"));
      } finally {
        BusProvider.getInstance().unregister(this);
      }
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    BusProvider.getInstance().unregister(this);
  }
}

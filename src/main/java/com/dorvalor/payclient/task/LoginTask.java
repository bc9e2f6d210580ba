/*
 * Sends a four-argument login request on a background thread and reports the outcome through bus
 * events posted on the main thread. Each result first gets a RequestFinishEvent. After that, code
 * 101 brings a LoginSuccessEvent built from the data object's name, openId and openUUID, and
 * anything else brings a LoginFailEvent with the server's info text or a fixed message.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.LoginFailEvent;
import com.dorvalor.payclient.event.LoginSuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String> {

  private static final String TAG = LoginTask.class.getSimpleName();

  public LoginTask() {
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    String token = NetApi.loginRequest(params[0], params[1], params[2], params[3]);
    return token;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    BusProvider.getInstance().post(new RequestFinishEvent());
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new LoginFailEvent("网络错误"));
      // The finally below covers only the parsing branch, so this path unregisters itself.
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        // A missing code, data or field throws JSONException and becomes a fixed-message failure
        // event.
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

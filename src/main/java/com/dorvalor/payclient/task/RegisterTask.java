/*
 * Registers a new account by sending eight arguments in the background, then reports the result on
 * the bus after posting a RequestFinishEvent. Code 101 yields a RegisterSuccessEvent with name,
 * openId and openUUID from the data object. Other codes forward the info text in a
 * RegisterFailEvent, and the "ERROR" reply or malformed JSON produce one with a fixed message. The
 * task unregisters from the bus on each of these paths.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.RegisterFailEvent;
import com.dorvalor.payclient.event.RegisterSuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Void, String> {

  private static final String TAG = RegisterTask.class.getSimpleName();

  public RegisterTask() {
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    // Needs at least eight params; with fewer, indexing throws ArrayIndexOutOfBoundsException on
    // the worker thread.
    String msg = NetApi.registerRequest(params[0], params[1], params[2], params[3], params[4],
        params[5], params[6], params[7]);
    return msg;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    Log.e("tag", "result" + result);
    BusProvider.getInstance().post(new RequestFinishEvent());
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new RegisterFailEvent("网络错误"));
      // Needed because the finally below runs only on the parsing branch.
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        JSONObject resultObject = new JSONObject(result);
        if (resultObject.getInt("code") == 101) {
          // Parses the reply string again to reach the data object, giving the same content as
          // resultObject.getJSONObject("data").
          JSONObject data = new JSONObject(result).getJSONObject("data");
          RegisterSuccessEvent event = new RegisterSuccessEvent(data.getString("name")
              , data.getString("openId"), data.getString(
              "openUUID"));
          BusProvider.getInstance().post(event);
        } else {
          BusProvider.getInstance()
              .post(new RegisterFailEvent(resultObject.getString("info")));
        }
      } catch (JSONException e) {
        DebugUtil.logVerbose(TAG, "error");
        BusProvider.getInstance().post(new RegisterFailEvent("解析异常"));
      } finally {
        BusProvider.getInstance().unregister(this);
      }
    }
  }
}

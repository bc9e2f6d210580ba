/*
 * Loads a user's data from a single argument on a worker thread. In onPostExecute it posts a
 * RequestFinishEvent, then turns the reply into UserDataAvailableEvent or UserDataUnvaliableEvent
 * on the bus. The success path needs data.balance, parsed as a float, and data.openId; the reply's
 * code is not consulted. Registration lasts from construction until onPostExecute finishes or the
 * task is cancelled.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.event.UserDataAvailableEvent;
import com.dorvalor.payclient.event.UserDataUnvaliableEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUserDataTask extends AsyncTask<String, Void, String> {

  private static final String TAG = RequestUserDataTask.class.getSimpleName();

  public RequestUserDataTask() {
    DebugUtil.logVerbose(TAG, "RequestUserDataTask( )");
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... strings) {
    DebugUtil.logVerbose(TAG, "doInBackground()");
    // Only strings[0] is read; an empty argument list throws ArrayIndexOutOfBoundsException here.
    return NetApi.getUserData(strings[0]);
  }

  @Override
  protected void onPostExecute(String s) {
    super.onPostExecute(s);
    BusProvider.getInstance().post(new RequestFinishEvent());
    if ("ERROR".equals(s)) {
      BusProvider.getInstance().post(new UserDataUnvaliableEvent());
      // Unregisters directly, since the finally covers only the parsing branch.
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        JSONObject jsonObject = new JSONObject(s);
        JSONObject data = jsonObject.getJSONObject("data");
        // A balance that is not a number throws NumberFormatException, caught with the JSONException;
        // unregistering still happens in finally.
        float fees = Float.parseFloat(data.getString("balance"));
        String openId = data.getString("openId");
        BusProvider.getInstance().post(new UserDataAvailableEvent(openId, fees));
      } catch (JSONException | NumberFormatException e) {
        DebugUtil.logError(TAG, "exception", e);
        BusProvider.getInstance().post(new UserDataUnvaliableEvent());
      } finally {
        BusProvider.getInstance().unregister(this);
      }
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    // A cancelled task never reaches onPostExecute, so this is its only way off the bus, and no
    // finish event is posted.
    BusProvider.getInstance().unregister(this);
  }
}

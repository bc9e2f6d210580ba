/*
 * Fetches order and balance data with seven arguments on a worker thread and turns the reply into
 * a user-data event on the bus. After a RequestFinishEvent, a reply holding data.balance and
 * data.openId yields UserDataAvailableEvent with the balance parsed as a float. The "ERROR" reply
 * or any parse problem yields UserDataUnvaliableEvent. Registration on the bus lasts from
 * construction until cancellation or the end of onPostExecute.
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

public class PayResultTask extends AsyncTask<String, Void, String> {

  private static final String TAG = PayResultTask.class.getSimpleName();

  public PayResultTask() {
    DebugUtil.logVerbose(TAG, "PayResultTask()");
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    // Needs seven params; with fewer, indexing throws ArrayIndexOutOfBoundsException before any
    // request is made.
    String token = NetApi.orderAndBalanceRequest(params[0], params[1], params[2], params[3]
        , params[4], params[5], params[6]);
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
    BusProvider.getInstance().post(new RequestFinishEvent());
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new UserDataUnvaliableEvent());
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        // The code field is not checked here, so any reply whose data object holds both fields
        // counts as available data.
        JSONObject jsonObject = new JSONObject(result);
        JSONObject data = jsonObject.getJSONObject("data");
        // A non-numeric balance throws NumberFormatException, which is handled like a
        // JSONException; the finally still unregisters.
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
}

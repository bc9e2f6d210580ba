/*
 * Sends a twelve-argument payment request in the background and reports through the bus whether
 * the payment succeeded. onPostExecute first posts PayFinishEvent, then copies every key of the
 * reply's data object into a map and hands the map to RSAHelper.verify. Only a true result leads
 * to PaySuccessEvent, which carries data.price as a float. A network IOException, the "ERROR"
 * reply, a failed check or any exception while parsing all end in PayFailEvent. The task stays
 * registered on the bus from construction until cancellation or completion.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.dorvalor.payclient.encrypt.RSAHelper;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.PayFailEvent;
import com.dorvalor.payclient.event.PayFinishEvent;
import com.dorvalor.payclient.event.PaySuccessEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PayTask extends AsyncTask<String, Void, String> {

  private static final String TAG = PayTask.class.getSimpleName();

  public PayTask() {
    Bus bus = BusProvider.getInstance();
    bus.register(this);
  }

  @Override
  protected String doInBackground(String... params) {
    String token = null;
    try {
      token =
          NetApi.payRequest(params[0], params[1], params[2], params[3], params[4], params[5],
              params[6], params[7], params[8], params[9], params[10], params[11]);
    } catch (IOException e) {
      e.printStackTrace();
      // Turning the IOException into the same "ERROR" string sends it down the network-failure
      // branch in onPostExecute.
      token = "ERROR";
    }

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
    DebugUtil.logVerbose(TAG, "onPostExecute");
    BusProvider.getInstance().post(new PayFinishEvent());
    if ("ERROR".equals(result)) {
      BusProvider.getInstance().post(new PayFailEvent());
      BusProvider.getInstance().unregister(this);
    } else {
      try {
        JSONObject resultObject = new JSONObject(result);
        JSONObject data = resultObject.getJSONObject("data");
        // Values go in as the JSON object returns them, so numbers and nested objects reach verify
        // unconverted.
        Map map = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Object value = data.get(key);
          map.put(key, value);
        }

        boolean isSign = RSAHelper.verify(map);

        if (isSign) {
          BusProvider.getInstance().post(
              new PaySuccessEvent(Float.parseFloat(data.getString("price"))));
        } else {
          BusProvider.getInstance().post(new PayFailEvent());
        }
      } catch (Exception e) {
        DebugUtil.logError(TAG, "exception", e);
        BusProvider.getInstance().post(new PayFailEvent());
      } finally {
        BusProvider.getInstance().unregister(this);
      }
    }
  }
}

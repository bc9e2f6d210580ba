/*
 * Sends one order request off the main thread and reports on BusProvider's bus. It posts
 * RequestFinishEvent first, then either OrderGenerateSuccess with the order id, balance and
 * checksum, or OrderGenerateFail. The task registers itself on the bus when made and unregisters
 * when it ends or is cancelled.
 */
package com.dorvalor.payclient.task;

import android.os.AsyncTask;

import com.dorvalor.payclient.Constants;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.OrderGenerateFail;
import com.dorvalor.payclient.event.OrderGenerateSuccess;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a recharge order on the pay server. The order type is the channel of Constants
 * (Alipay client, Yeepay card, SMS) and picks the request; the parameters are that request's, in
 * its order.
 */
public class OrderTask extends AsyncTask<String, Void, String> {

  private static final String TAG = OrderTask.class.getSimpleName();

  private int orderType;

  public OrderTask(int orderType) {
    DebugUtil.logVerbose(TAG, "OrderTask(" + orderType + ")");
    this.orderType = orderType;
    BusProvider.getInstance().register(this);
  }

  @Override
  protected String doInBackground(String... p) {
    // Any type other than Alipay client or Yeepay falls through to the SMS request. Yeepay reads
    // fourteen parameters and the others ten; fewer parameters throw here.
    switch (orderType) {
      case Constants.CHANNEL_ALIPAY_CLIENT:
        return NetApi.alipayRequest(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9]);
      case Constants.CHANNEL_YEE_PAY:
        return NetApi.yeePayRequest(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9],
            p[10], p[11], p[12], p[13]);
      default:
        return NetApi.smsPayRequest(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9]);
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    // onPostExecute never runs for a cancelled task, so the bus registration is dropped here.
    BusProvider.getInstance().unregister(this);
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    BusProvider.getInstance().post(new RequestFinishEvent());
    try {
      JSONObject jsonObject = new JSONObject(result);
      // Only code 101 is a created order; any other code, or a reply that is not this JSON, posts
      // a failure.
      if (jsonObject.getInt("code") == 101) {
        JSONObject data = jsonObject.getJSONObject("data");
        // A missing balance or checksum becomes an empty string; a missing orderId throws and
        // becomes a failure.
        BusProvider.getInstance().post(new OrderGenerateSuccess(orderType,
            data.getString("orderId"), data.optString("balance"), data.optString("checksum")));
      } else {
        BusProvider.getInstance().post(new OrderGenerateFail());
      }
    } catch (JSONException e) {
      DebugUtil.logVerbose(TAG, "ERROR");
      BusProvider.getInstance().post(new OrderGenerateFail());
    } finally {
      BusProvider.getInstance().unregister(this);
    }
  }
}

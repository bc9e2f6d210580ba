/*
 * Drives the recharge screen for user 3 after StandIn.start(). It checks the second amount and
 * taps the SMS pay button, then waits for the unpaid-order toast. The button must be enabled again
 * for another try. A recharge row for uid 3 must exist with recharge_status 0. The row is polled
 * with requery because the test cannot tell when it is written.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A qubi recharge gets an order from the server; its payment stays unpaid and is recorded so. */
@RunWith(RobolectricTestRunner.class)
public class BuyQubiActivityTest {

    @Test
    public void ordersAndRecordsTheUnpaidRecharge() throws Exception {
        Wait.forStart();
        StandIn.start();
        MyApplication.UID = 3;
        BuyQubiActivity activity = Robolectric.setupActivity(BuyQubiActivity.class);
        ListView amounts = (ListView) activity.findViewById(R.id.amount_list);
        // Index 1 is the second row of the amount list, so the list must hold at least two amounts
        // when setup returns.
        amounts.setItemChecked(1, true);
        activity.findViewById(R.id.sms_pay_btn).performClick();
        Wait.until(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.sms_pay_btn).isEnabled());

        Cursor recharge = DbService.query("recharge", new String[] {"recharge_status"}, "uid=3", null, null);
        // The cursor was opened before the row may exist, so requery runs on every poll and
        // getCount reflects the table at that moment.
        Wait.until(() -> recharge.requery() && recharge.getCount() > 0);
        assertTrue(recharge.moveToFirst());
        assertEquals(0, recharge.getInt(0));
        recharge.close();
    }
}

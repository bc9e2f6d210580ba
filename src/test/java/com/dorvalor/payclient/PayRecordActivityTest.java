/*
 * Checks the pay record screen reached from the passport screen. The test signs in against a
 * server holding a zero balance and clicks the consume row to open PayRecordActivity. It then
 * finds the recharge and purchase list fragments by their types and waits until both have
 * adapters. Finally it compares the oldest row of each list with the record the server returns.
 */
package com.dorvalor.payclient;

import static com.dorvalor.payclient.PayClientTests.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.dorvalor.payclient.fragment.BuyRecordFragment;
import com.dorvalor.payclient.fragment.RechargeFragment;
import com.dorvalor.rocket.MyPassportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayRecordActivityTest {
    /**
     * Runs after each test whatever its outcome, so the screens end even when an assertion fails.
     */
    @After
    public void tearDown() {
        endScreens();
    }

    @Test
    public void recordsListWhatTheServerHolds() throws Exception {
        server("0");
        signedIn();
        // the row 充值记录 of the app's passport screen
        MyPassportActivity passport = start(MyPassportActivity.class, new Intent()).get();
        click(passport, R.id.my_consume_rl);
        PayRecordActivity records = next(passport, PayRecordActivity.class);
        ListFragment recharges = null, purchases = null;
        // The two fragments are picked by class, not by tag or position; if either is absent its
        // variable stays null.
        for (android.support.v4.app.Fragment f : records.getSupportFragmentManager().getFragments()) {
            if (f instanceof BuyRecordFragment) {
                purchases = (ListFragment) f;
            } else if (f instanceof RechargeFragment) {
                recharges = (ListFragment) f;
            }
        }
        // The lambda given to await may only capture effectively final variables, and recharges
        // and purchases are reassigned in the loop, so final copies are taken.
        final ListFragment r = recharges, p = purchases;
        // The lists fill after the screen starts, so the test polls until both adapters are set
        // before reading them.
        await(() -> r.getListAdapter() != null && p.getListAdapter() != null);
        assertEquals("2015-03-01 20:15 ALIPAY 10元 充值成功", last(r.getListAdapter()));
        assertEquals("2015-03-01 20:16 VIP会员一个月 10.0趣币", last(p.getListAdapter()));
    }

    /** The oldest record: the lists show the newest first. */
    private static String last(ListAdapter adapter) {
        // getCount() - 1 is the last index, so an empty list would ask for index -1.
        return String.valueOf(adapter.getItem(adapter.getCount() - 1));
    }
}

/*
 * Checks the short-balance tip with no server call. The message is built from MyApplication.qubi,
 * so a balance of 3 must appear in it. The recharge button must start BuyQubiActivity and finish
 * the tip in the same click.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The short-balance tip shows the balance and leads to the recharge screen. */
@RunWith(RobolectricTestRunner.class)
public class BuyQubiTipActivityTest {

    @Test
    public void showsTheBalanceAndLeadsToRecharge() throws Exception {
        Wait.forStart();
        // Set before setupActivity, because the message is already filled in when setup returns
        // and is asserted right after.
        MyApplication.qubi = 3;
        BuyQubiTipActivity activity = Robolectric.setupActivity(BuyQubiTipActivity.class);
        assertEquals("余额不足，当前余额：3趣币", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
        activity.findViewById(R.id.recharge).performClick();
        assertEquals(BuyQubiActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

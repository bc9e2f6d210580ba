/*
 * Loads the bundle screen for user 3 and waits for the bundle label to be filled from the server.
 * It then sends an ACTION_UP to the touch_delegate view and clicks the buy button. The test waits
 * for that button to be enabled again, which it takes as the end of the purchase request. The next
 * screen started must be the short-balance tip.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bundle screen offers the server's bundle; buying it without qubi leads to recharging. */
@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Test
    public void offersTheBundleAndSendsAShortBalanceToRecharge() throws Exception {
        Wait.forStart();
        StandIn.start();
        MyApplication.UID = 3;
        ProductActivity activity = Robolectric.setupActivity(ProductActivity.class);
        TextView bundle = (TextView) activity.findViewById(R.id.product_check);
        Wait.until(() -> bundle.getText().length() > 0);
        assertEquals("30话套餐", bundle.getText().toString());

        long now = SystemClock.uptimeMillis();
        // obtain takes downTime, eventTime, action, x, y and metaState, so this is an up event at
        // (0, 0) with both times now and no meta state.
        activity.findViewById(R.id.touch_delegate).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        activity.findViewById(R.id.confire_buy).performClick();
        Wait.until(() -> activity.findViewById(R.id.confire_buy).isEnabled());
        assertEquals(BuyQubiTipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

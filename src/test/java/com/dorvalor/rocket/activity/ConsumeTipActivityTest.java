/*
 * Builds the paid-read tip with a fee of 5 and the episode_buy_tip string as its message, so the
 * shown text must carry the 5. Ticking the checkbox and then confirming must set the result to
 * RESULT_OK. It must also leave PrefsUtil reporting that the buy tip is off.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paid-read tip shows the price; confirming with "don't ask again" turns the tip off. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeTipActivityTest {

    @Test
    public void confirmsAndRemembersNotToAskAgain() throws Exception {
        Wait.forStart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsumeTipActivity.class)
                .putExtra(ConsumeTipActivity.EPISODE_FEE_KEY, 5)
                .putExtra(ConsumeTipActivity.EPISODE_MSG_KEY, R.string.episode_buy_tip);
        ConsumeTipActivity activity = Robolectric.buildActivity(ConsumeTipActivity.class, intent).setup().get();
        assertEquals("阅读本话需消耗5趣币，确定购买吗？", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.cb)).setChecked(true);
        activity.findViewById(R.id.recharge).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Read after the click, because the preference is only expected to change once the tip is
        // confirmed with the box ticked.
        assertFalse(PrefsUtil.isHasBuyTip());
    }
}

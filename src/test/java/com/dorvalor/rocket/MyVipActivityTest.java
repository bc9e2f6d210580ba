/*
 * Robolectric tests of the VIP card and the QR card for signed-in users. Each test waits for the
 * card's content or its retry container to become visible before it checks texts. A customer id
 * the server doesn't know, or a stopped StandIn, must end in the retry container rather than in
 * content.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dorvalor.rocket.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The VIP card and the QR card show the user's data. */
@RunWith(RobolectricTestRunner.class)
public class MyVipActivityTest {

    @Test
    public void vipShowsTheLevelAndBuyingGoesToThePayClient() throws Exception {
        Social.signIn(1);
        Social.payAccount();
        // The name on the card comes from the name extra of the starting intent.
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class,
                new Intent(Social.app(), MyVipActivity.class).putExtra("name", "漫画小编")).setup().get();
        Social.waitFor(() -> vip.findViewById(R.id.real_content_ll).getVisibility() == View.VISIBLE);
        View v = vip.getWindow().getDecorView();
        assertEquals("漫画小编", Social.text(v, R.id.name_tv));
        // User 1 must show VIP level 1, formatted through my_vip_level_new, and the button must
        // offer renewal.
        assertEquals(vip.getString(R.string.my_vip_level_new, 1), Social.text(v, R.id.vip_level_tv));
        assertEquals("续费会员", Social.text(v, R.id.bt));
        v.findViewById(R.id.bt).performClick();
        // The button hands buying over to the pay client by an implicit intent action.
        assertEquals("com.dorvalor.payclient.pay", shadowOf(vip).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutVipTheCardOffersIt() throws Exception {
        Social.signInNew();
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class).setup().get();
        Social.waitFor(() -> vip.findViewById(R.id.real_content_ll).getVisibility() == View.VISIBLE);
        // A new user has no VIP, so the time line shows my_vip_not_work and the button offers to
        // open a membership.
        assertEquals(vip.getString(R.string.my_vip_not_work), Social.text(vip.getWindow().getDecorView(), R.id.time_tv));
        assertEquals("开通会员", Social.text(vip.getWindow().getDecorView(), R.id.bt));
    }

    @Test
    public void aCustomerTheServerDoesNotKnowIsOfferedARetry() throws Exception {
        User user = Social.signIn(1);
        // Signing out and then saving the user under another uid leaves a local user whose id the
        // server can't find.
        Social.signOut();
        user.uid = 999999; // no such customer on the server
        User.saveUser(Social.app(), user);
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class).setup().get();
        Social.waitFor(() -> vip.findViewById(R.id.retry_container).getVisibility() == View.VISIBLE);
        // The loading view must be hidden once the retry container shows.
        assertEquals(View.GONE, vip.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void qrCardShowsMyNameAndCode() throws Exception {
        Social.signIn(1);
        MyTdcActivity tdc = Robolectric.buildActivity(MyTdcActivity.class).setup().get();
        Social.waitFor(() -> tdc.findViewById(R.id.content_ll).getVisibility() == View.VISIBLE);
        assertEquals("漫画小编", Social.text(tdc.getWindow().getDecorView(), R.id.user_name_tv));
        // The QR code must be drawn into tdc_iv as a BitmapDrawable.
        assertTrue(((ImageView) tdc.findViewById(R.id.tdc_iv)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void qrCardOffersARetryWhenTheServerIsDown() throws Exception {
        Social.signIn(1);
        // StandIn is restarted in finally so that later tests find it running.
        StandIn.stop();
        try {
            MyTdcActivity tdc = Robolectric.buildActivity(MyTdcActivity.class).setup().get();
            Social.waitFor(() -> tdc.findViewById(R.id.retry_container).getVisibility() == View.VISIBLE);
        } finally {
            StandIn.start();
        }
    }
}

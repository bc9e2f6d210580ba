/*
 * Drives the app's pay request into the pay client's screens and follows each way of paying to its
 * end. requestPay sets the server balance and signs in. It then listens for the payfail and
 * paysuccess broadcasts and asks PassportModelService for a purchase from a bare host activity,
 * which opens ExtraMoneyTipsActivity. rechargeCentre builds on requestPay with a zero balance to
 * reach RechargeCenterActivity. Each test ends with closeUnpaid, which cancels the tips screen,
 * ends all screens and idles the main looper before checking the broadcasts.
 */
package com.dorvalor.payclient;

import static com.dorvalor.payclient.PayClientTests.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dorvalor.rocket.util.PassportModelService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying through the pay client as the app asks for it (PassportModelService.requestPay): with the
 * balance, or by recharging first in the recharge centre. The stand-in pays nothing: each path ends
 * unpaid, and the app hears "payfail" when the pay screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RechargeCenterActivityTest {
    /**
     * Broadcasts caught for the two pay actions; set afresh by each requestPay call and read by
     * closeUnpaid.
     */
    private List<Intent> payFail;
    /**
     * The tips screen opened by the latest requestPay; closeUnpaid cancels through it, so
     * requestPay must run first.
     */
    private ExtraMoneyTipsActivity tips;

    @After
    public void tearDown() {
        endScreens();
    }

    private ExtraMoneyTipsActivity requestPay(String balance) throws Exception {
        server(balance);
        signedIn();
        // Listening starts before the request so nothing sent during the flow is missed, and both
        // actions are caught so a paysuccess would surface in the checks.
        payFail = listen("com.dorvalor.lib.payfail", "com.dorvalor.lib.paysuccess");
        // A plain Activity taken through its full lifecycle acts as the caller, so no app screen
        // is needed to start the request.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The product name 第3话 given here is what the tips and failure screens later show in
        // product_name_tv.
        PassportModelService.getInstance().requestPay(host, new android.os.Handler(), 7, "第3话", 4, 5.0, "",
                "http://api.comicshop.example/mhapi/api/customer/episode/buy");
        tips = next(host, ExtraMoneyTipsActivity.class);
        // The header text appears only after the balance is known, so waiting for non-empty text
        // lets callers compare it safely with a string.
        await(() -> ((TextView) tips.findViewById(R.id.tip_header_tv)).length() > 0);
        return tips;
    }

    private RechargeCenterActivity rechargeCentre() throws Exception {
        // A zero balance makes the tips screen offer recharging, and its confirm button then leads
        // to the recharge centre instead of paying.
        requestPay("0");
        assertEquals(tips.getString(R.string.money_not_enough), text(tips, R.id.tip_header_tv));
        click(tips, R.id.confirm_btn);
        return next(tips, RechargeCenterActivity.class);
    }

    /** The pay screen closes with the payment still unpaid: the app hears payfail. */
    private void closeUnpaid() {
        click(tips, R.id.cancel_btn);
        endScreens();
        // Idling the main looper delivers the broadcasts posted while the screens closed, so the
        // list is complete before its size is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one entry: a second payfail, or a paysuccess beside it, makes the size 2 and
        // fails here.
        assertEquals(1, payFail.size());
        assertEquals("com.dorvalor.lib.payfail", payFail.get(0).getAction());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void payWithTheBalanceIsNotPaid() throws Exception {
        requestPay("100");
        // A balance of 100 covers the price, so the header shows money_enough and confirm tries to
        // pay from the balance, which ends with pay_failed.
        assertEquals(tips.getString(R.string.money_enough), text(tips, R.id.tip_header_tv));
        assertEquals(tips.getString(R.string.product_name_tips, "第3话"), text(tips, R.id.product_name_tv));
        click(tips, R.id.confirm_btn);
        awaitToast(tips.getString(R.string.pay_failed));
        closeUnpaid();
    }

    @Test
    public void rechargeCentreOptionsAndCardRecharge() throws Exception {
        RechargeCenterActivity centre = rechargeCentre();
        assertEquals(centre.getString(R.string.recharge_account, NAME), text(centre, R.id.account_tv));
        // Each of the six payment options must have a click listener; the mobile card, SMS and
        // Alipay paths are followed further in their own tests.
        for (int option : new int[] {R.id.alipay_client_tv, R.id.mobile_pay_tv, R.id.telephone_pay_tv,
                R.id.union_pay_tv, R.id.qq_pay_tv, R.id.sms_pay_tv}) {
            assertTrue(centre.findViewById(option).hasOnClickListeners());
        }
        click(centre, R.id.mobile_pay_tv);
        MobileCardPay card = next(centre, MobileCardPay.class);
        // A card number with letters is refused by a toast before any order is made; the password
        // field keeps its value when only the number is retyped.
        type(card, R.id.card_no_ed, "12ab");
        type(card, R.id.passwd_ed, "9999");
        click(card, R.id.pay_btn);
        assertEquals(card.getString(R.string.card_must_be_no), ShadowToast.getTextOfLatestToast());
        // An all-digit number passes the check, so an order is attempted and fails with
        // order_produce_failed.
        type(card, R.id.card_no_ed, "1234567890");
        click(card, R.id.pay_btn);
        awaitToast(card.getString(R.string.order_produce_failed));
        closeUnpaid();
    }

    @Test
    public void smsPayEndsOnTheFailureScreen() throws Exception {
        RechargeCenterActivity centre = rechargeCentre();
        click(centre, R.id.sms_pay_tv);
        final SmsPayActivity sms = next(centre, SmsPayActivity.class);
        click(sms, R.id.pay_btn);
        // With a zero balance the first SMS attempt stops at money_not_enough and opens no further
        // screen.
        awaitToast(sms.getString(R.string.money_not_enough));

        server("100"); // the balance now covers the price: the SMS pay goes on to buy, unpaid
        click(sms, R.id.pay_btn);
        awaitToast(sms.getString(R.string.pay_failed));
        BuyFailActivity fail = next(sms, BuyFailActivity.class);
        assertEquals(fail.getString(R.string.product_name_tips, "第3话"), text(fail, R.id.product_name_tv));
        closeUnpaid();
    }

    @Test
    public void alipayIsNotPaid() throws Exception {
        RechargeCenterActivity centre = rechargeCentre();
        click(centre, R.id.alipay_client_tv);
        AlipayActivity alipay = next(centre, AlipayActivity.class);
        awaitToast(alipay.getString(R.string.pay_failed));
        // AlipayActivity finishes itself after reporting the failure.
        assertTrue(alipay.isFinishing());
        closeUnpaid();
    }
}

package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorvalor.payclient.ExtraMoneyTipsActivity;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying from the album screens through the pay client: the billing stand-in pays nothing, so
 * each purchase ends unpaid and what was locked stays locked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BuyTest {
    private Application app;
    /**
     * Kept so that tearDown can close the pay screen; null when a test never reaches payment.
     */
    private ActivityController<? extends Activity> payScreen;

    /** Signed in to the pay client too, with 100 in the account (a test's own call). */
    @Before
    public void setUp() throws Exception {
        app = signIn();
        // The server holds the 100 for open id 100001. The local users row below has the same open
        // id and a balance of 0.
        server("PayEndpoints", "setBalance", new Class<?>[] {String.class, String.class}, "100001", "100");
        ContentValues cv = new ContentValues();
        cv.put("account_name", "reader");
        cv.put("open_id", "100001");
        // Ties the pay client user to the comic customer whose purchases are checked.
        cv.put("openuuid", String.valueOf(CUSTOMER));
        cv.put("balance", 0f);
        DbService.insert(PayClientSqliteHelper.getSqliteHelper(app), "users", null, cv);
    }

    /** The pay client's sign-in and screens outlive a test: they go. */
    @After
    public void tearDown() {
        if (payScreen != null) {
            payScreen.pause().stop().destroy();
        }
        // The pay client's users table persists across tests, so the row is deleted here.
        DbService.delete(PayClientSqliteHelper.getSqliteHelper(app), "users", null, null);
    }

    /** The pay screen that answers the app's pay request; it is confirmed and fails. */
    private ExtraMoneyTipsActivity payUnpaid(Activity from) throws Exception {
        // The app asks for payment with an implicit intent. It is resolved to the pay client's
        // screen and built here by hand, because a started activity is only recorded, not
        // launched.
        Intent pay = shadowOf(from).getNextStartedActivity();
        assertEquals("com.dorvalor.payclient.pay", pay.getAction());
        ResolveInfo screen = app.getPackageManager().resolveActivity(pay, 0);
        pay.setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
        payScreen = Robolectric.buildActivity(ExtraMoneyTipsActivity.class, pay).setup();
        ExtraMoneyTipsActivity tips = (ExtraMoneyTipsActivity) payScreen.get();
        StartApp.settle(tips);
        tips.findViewById(com.dorvalor.payclient.R.id.confirm_btn).performClick();
        // Waits up to 100 steps for the failure toast; the assert that follows reports a timeout.
        for (int i = 0; i < 100 && !"支付失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
            steps(1);
        }
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        return tips;
    }

    private static JSONObject serverEpisode(int albumId, int index) throws Exception {
        // The server's episode list for this album and customer; index is a 0-based position, so 2
        // is the third episode.
        return new JSONObject(NetApi.getAlbumData(albumId, (int) CUSTOMER)).getJSONObject("data").getJSONArray("list")
                .getJSONObject(index);
    }

    @Test
    public void buyingAnEpisodeEndsUnpaid() throws Exception {
        AlbumDetailActivity detail = album(1, "海上少年");
        withText(detail.getWindow().getDecorView(), "第3话").performClick(); // a locked episode, at the album's price
        BuyChooseActivity choose = next(detail, BuyChooseActivity.class);
        // One locked episode at the album's price of 5.00.
        assertTrue(text(choose).contains("已选定1话 | 总计：5.00趣币 | 购买"));
        choose.findViewById(R.id.download_bt).performClick();
        ExtraMoneyTipsActivity tips = payUnpaid(choose);
        assertTrue(text(tips).contains("海上少年"));
        steps(5);
        // The episode stays locked both in the local episode table and on the server.
        assertEquals(0, column("episode", "eid=103", "unLock"));
        assertEquals(0, serverEpisode(1, 2).getInt("unLock"));
    }

    /** The episode the album screen preselected is chosen once, however often the episodes load. */
    @Test
    public void aReloadOfTheEpisodesKeepsThePreselectedEpisodeChosenOnce() throws Exception {
        AlbumDetailActivity detail = album(1, "海上少年");
        withText(detail.getWindow().getDecorView(), "第3话").performClick();
        BuyChooseActivity choose = next(detail, BuyChooseActivity.class);
        assertTrue(text(choose).contains("已选定1话 | 总计：5.00趣币 | 购买"));
        // A change notice on the episode provider makes the choose screen load the episodes again.
        app.getContentResolver().notifyChange(EpisodeContentProvider.CONTENT_URI, null);
        steps(5);
        // Still one episode: the reload must not add the preselected episode a second time.
        assertTrue(text(choose), text(choose).contains("已选定1话 | 总计：5.00趣币 | 购买"));
    }

    /** An episode whose access the server decides: the album screen asks its purchase check (VIPs only). */
    @Test
    public void anEpisodeThatTheServerDecidesOpensTheCheckDialog() throws Exception {
        AlbumDetailActivity detail = album(4, "迷宫探险");
        withText(detail.getWindow().getDecorView(), "第1话").performClick();
        Intent dialog = StartApp.next(detail);
        assertEquals(BuyVipDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog text comes from the server's answer and is passed on as an extra.
        assertEquals("会员才能阅读", dialog.getStringExtra(BuyVipDialogActivity.DIALOG_INFO_EXTRA));
    }

    @Test
    public void buyingVipEndsUnpaid() throws Exception {
        AlbumDetailActivity detail = album(4, "迷宫探险");
        detail.findViewById(R.id.btn_albumdetail_download).performClick(); // a VIP album: VIP first
        ExtraMoneyTipsActivity tips = payUnpaid(detail);
        assertTrue(text(tips).contains("漫画会员一个月"));
        // The server's permission answer stays 317; the unpaid VIP purchase granted nothing.
        assertEquals(317, new JSONObject(NetApi.getAlbumPermissonData(String.valueOf(CUSTOMER), "4")).getInt("code"));
    }

    /** The reader asks the server first; spending points the customer hasn't got unlocks nothing. */
    @Test
    public void unlockingWithPointsWithoutPointsEndsUnpaid() throws Exception {
        album(3, "笑到停不下");
        // Opened straight on episode 301 of an album that takes points, with none to spend: the
        // reader toasts and finishes.
        VerticalReaderActivity reader = (VerticalReaderActivity) StartApp.launch(new Intent(app, VerticalReaderActivity.class)
                .putExtra(VerticalReaderActivity.EXTRA_EPISODE_ID, 301L).putExtra(VerticalReaderActivity.EXTRA_ALBUM_NAME, "笑到停不下"));
        StartApp.settle(reader);
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());

        // as the album screen opens it on the server's "may spend points" answer (318)
        BuyWithScoreDialogActivity dialog = (BuyWithScoreDialogActivity) StartApp.launch(new Intent(app,
                BuyWithScoreDialogActivity.class).putExtra("info", "可用100积分解锁本漫画").putExtra("score_extra", 10)
                .putExtra("album_id_extra", 3).putExtra("user_id_extra", (int) CUSTOMER));
        dialog.findViewById(R.id.recharge).performClick();
        StartApp.settle(dialog);
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        // After the refusal the dialog stays open.
        assertFalse(dialog.isFinishing());
        assertEquals(2, serverEpisode(3, 1).getInt("unLock")); // still the server's to decide
    }
}

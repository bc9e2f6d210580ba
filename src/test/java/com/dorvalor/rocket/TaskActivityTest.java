/*
 * Robolectric tests for the points screens: the task list, the red packet store and the mall web
 * page. Each test signs a customer in or out through Social before building its screen. The row
 * helper finds a task row by its name text, and clicks go to that row's action button. After a
 * click that reaches the server, settle lets the request finish before the latest toast is read.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Points: the red packet home, the points mall, the task list; drawing a task's points. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    /** The row of list whose name is the given one. */
    static View row(ListView list, String name) {
        // Rows without a name view, such as section headings, give null in this list. The name
        // must be present, or indexOf returns -1 and the wrong position is used. Social.texts
        // starts after the header rows, so their count is added back. getView with a null view
        // builds a fresh row from the adapter's current data.
        List<String> names = Social.texts(list, R.id.name_tv);
        return list.getAdapter().getView(list.getHeaderViewsCount() + names.indexOf(name), null, list);
    }

    @Test
    public void tasksListAndAFinishedTaskIsDrawnOnce() throws Exception {
        long uid = Social.signInNew().uid;
        // The extra is read as an int, so the long uid is narrowed.
        Intent intent = new Intent(Social.app(), TaskActivity.class).putExtra(TaskActivity.CUSTOMER_ID_EXTRA, (int) uid);
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        ListView list = (ListView) tasks.findViewById(R.id.list_view);
        Social.waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> sections = Social.texts(list, R.id.lable_tv);
        // Only section heading rows have lable_tv. Task rows give null and are removed, which
        // leaves the headings in list order.
        sections.removeAll(java.util.Collections.singleton(null));
        assertEquals("[积分兑换, 每日任务, 普通任务]", sections.toString());

        row(list, "收藏一部漫画").findViewById(R.id.action_bt).performClick();
        // This refusal toast shows with no server call, so no settle comes before it.
        assertEquals(Social.app().getString(R.string.unable_to_win_for_unfinshed), ShadowToast.getTextOfLatestToast());
        // A new customer has no points, so the exchange is expected to fail. The server is asked
        // first, which is why settle follows.
        row(list, "一天会员").findViewById(R.id.action_bt).performClick();
        Social.settle();
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());

        row(list, "每日签到").findViewById(R.id.action_bt).performClick();
        Social.settle();
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // The row is built again from the adapter, so the button text shows the state after
        // drawing.
        assertEquals(Social.app().getString(R.string.wined_task), Social.text(row(list, "每日签到"), R.id.action_bt));
        row(list, "每日签到").findViewById(R.id.action_bt).performClick();
        // The second click on a task that was already drawn is refused without a settle.
        assertEquals(Social.app().getString(R.string.unable_to_win_for_wined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointsAreExchangedForVip() throws Exception {
        Social.signIn(1);
        Intent intent = new Intent(Social.app(), TaskActivity.class).putExtra(TaskActivity.CUSTOMER_ID_EXTRA, 1);
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        ListView list = (ListView) tasks.findViewById(R.id.list_view);
        Social.waitFor(() -> list.getAdapter().getCount() > 0);
        row(list, "一天会员").findViewById(R.id.action_bt).performClick();
        Social.settle();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redPacketsShowThePointsAndDrawingAddsToThem() throws Exception {
        Social.signInNew();
        RedPacketStoreActivity store = Robolectric.buildActivity(RedPacketStoreActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) store.findViewById(R.id.listview_redpackage)).getRefreshableView();
        // More than 3 rows means the tasks have loaded below the store's fixed rows.
        Social.waitFor(() -> list.getAdapter().getCount() > 3);
        assertEquals("0.00", Social.text(store.getWindow().getDecorView(), R.id.text_currentmoney));
        row(list, "每日签到").findViewById(R.id.action_bt).performClick();
        Social.settle();
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // Drawing the daily sign-in raises the shown amount from 0.00 to 0.05.
        assertEquals("0.05", Social.text(store.getWindow().getDecorView(), R.id.text_currentmoney));

        store.findViewById(R.id.btn_redpackage_mall).performClick();
        Intent mall = shadowOf(store).getNextStartedActivity();
        assertTrue(mall.getStringExtra("url").startsWith("https://"));
        RedPackageMallWebActivity web = Robolectric.buildActivity(RedPackageMallWebActivity.class, mall).setup().get();
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().contains("/mhapi/api/point/page?customerId="));
    }

    @Test
    public void withoutAUserThePointsScreensClose() throws Exception {
        // With no user row stored, both screens should finish as soon as they are set up.
        Social.signOut();
        Activity store = Robolectric.buildActivity(RedPacketStoreActivity.class).setup().get();
        assertTrue(store.isFinishing());
        Activity tasks = Robolectric.buildActivity(TaskActivity.class).setup().get();
        assertTrue(tasks.isFinishing());
    }
}

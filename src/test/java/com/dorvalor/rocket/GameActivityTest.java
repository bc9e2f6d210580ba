package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorvalor.rocket.fragment.GameFragment;
import com.dorvalor.rocket.listview.EXListview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Games: the list, a game's detail and praise, its comments and a new comment. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void gamesListAndOneOpens() throws Exception {
        Social.signInNew();
        GameActivity games = Robolectric.buildActivity(GameActivity.class).setup().get();
        ListView list = (ListView) games.findViewById(R.id.parent_data);
        // Only when the progress view is gone have the game rows been filled in.
        Social.waitFor(() -> games.findViewById(R.id.pb).getVisibility() == View.GONE);
        List<String> names = Social.texts(list, R.id.name);
        assertTrue(names.contains("方块消除") && names.contains("星际跑酷"));
        // The names index counts only game rows, while the adapter counts the list's header views
        // first. So "星际跑酷" at index 1 behind one header is adapter position 2.
        list.getAdapter().getView(list.getHeaderViewsCount() + names.indexOf("星际跑酷"), null, list)
                .findViewById(R.id.particulars).performClick();
        Intent detail = shadowOf(games).getNextStartedActivity();
        assertEquals(DefiniteGames.class.getName(), detail.getComponent().getClassName());
        // The game id is passed as the string "2", matching the server's second game.
        assertEquals("2", detail.getStringExtra("gameId"));
        ((GameFragment) games.getSupportFragmentManager().findFragmentById(R.id.game_fragment)).onDestroyView();
    }

    /**
     * Opens a game's detail by id and returns it once its data has loaded. Each call builds a new
     * activity, so a second call reads the server again.
     */
    static DefiniteGames detail(String gameId) throws Exception {
        DefiniteGames game = Robolectric.buildActivity(DefiniteGames.class,
                new Intent(Social.app(), DefiniteGames.class).putExtra("gameId", gameId)).setup().get();
        Social.waitFor(() -> game.findViewById(R.id.pb).getVisibility() == View.GONE);
        return game;
    }

    @Test
    public void detailShowsTheGameAndPraiseCountsOnTheServer() throws Exception {
        Social.signInNew();
        DefiniteGames game = detail("2");
        View v = game.getWindow().getDecorView();
        assertEquals("星际跑酷 V2.1", Social.text(v, R.id.name));
        assertEquals("在星际间奔跑。", Social.text(v, R.id.descriptions));
        // With a count of 10, one tap must show 11 at once. After settle, a freshly opened detail
        // must also show 11, which proves the server stored the praise and not only the view.
        int good = Integer.parseInt(Social.text(v, R.id.goodtext));
        v.findViewById(R.id.goodbtn).performClick();
        assertEquals(String.valueOf(good + 1), Social.text(v, R.id.goodtext));
        Social.settle();
        assertEquals(String.valueOf(good + 1), Social.text(detail("2").getWindow().getDecorView(), R.id.goodtext));

        // The comment area must open the comment list for the same game id.
        v.findViewById(R.id.commentbtnLayout).performClick();
        Intent comments = shadowOf(game).getNextStartedActivity();
        assertEquals(GameCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("2", comments.getStringExtra("id"));
    }

    @Test
    public void commentsListAndANewOneShows() throws Exception {
        Social.signInNew();
        GameCommentActivity comments = Robolectric.buildActivity(GameCommentActivity.class,
                new Intent(Social.app(), GameCommentActivity.class).putExtra("id", "1")).setup().get();
        ExpandableListView list = ((EXListview) comments.findViewById(R.id.comments)).getRefreshableView();
        Social.waitFor(() -> comments.findViewById(R.id.pb).getVisibility() == View.GONE);
        // Game 1 must already have at least one comment, so a new one is seen as the count going
        // up by one.
        int before = list.getExpandableListAdapter().getGroupCount();
        assertTrue(before >= 1);
        // the write button (the rows' comment texts share its id)
        android.view.ViewGroup screen = (android.view.ViewGroup) comments.findViewById(R.id.pb).getParent().getParent();
        // The write button is found by its place, as the last child of the screen, because its id
        // is shared by the comment text in each row.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        // The tap opens the comment dialog, and the shared helper fills it in and sends it.
        HotParticularsActivityTest.send("好玩");
        Social.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == before + 1);
    }

    @Test
    public void aGameWhoseDetailsFailedSurvivesPauseAndResume() throws Exception {
        Social.signInNew();
        // Game id "999" is one the server cannot serve, so loading the details fails.
        ActivityController<DefiniteGames> game = Robolectric.buildActivity(DefiniteGames.class,
                new Intent(Social.app(), DefiniteGames.class).putExtra("gameId", "999")).setup();
        // The wait is for the failure toast, because the progress view never goes away when
        // loading fails.
        Social.waitFor(() -> "我要挂了，正在抢救...".equals(ShadowToast.getTextOfLatestToast()));
        game.pause().resume();
        // After pause and resume the screen must still be alive and still show its progress view.
        assertEquals(View.VISIBLE, game.get().findViewById(R.id.pb).getVisibility());
    }
}

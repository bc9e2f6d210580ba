package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The album lists that the recommend tab and the search screen open: a column, the newest, the
 * finished, the hottest albums and the categories, each a page from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AlbumListsTest {

    /** The screen's text without the albums' popularity, which each opening of an album raises. */
    private static String list(Intent intent) throws Exception {
        Activity screen = StartApp.launch(intent);
        StartApp.settle(screen);
        // Drops each " | number" segment, e.g. "海上少年 | 123 | 小林画画" becomes "海上少年 | 小林画画". Any
        // other numeric segment is dropped as well.
        return text(screen).replaceAll(" \\| \\d+", "");
    }

    @Test
    public void columnNewFinishedHotAndCategoryListsShowTheirPage() throws Exception {
        Application app = signIn();
        assertEquals("返回 | 热门推荐 | 海上少年 | 小林画画 | 放学以后 | 漫画小编 | 笑到停不下 | 阿青 | Rocket",
                list(new Intent(app, ColumnActivity.class).putExtra(ColumnActivity.COLUMN_ID_EXTRA, 1)
                        .putExtra(ColumnActivity.COLUMN_TYPE_EXTRA, 2).putExtra(ColumnActivity.COLUMN_NAME_EXTRA, "热门推荐")));
        assertEquals("返回 | 最新 | 海上少年 | 小林画画 | 置顶 | 迷宫探险 | 漫画小编 | 笑到停不下 | 阿青 | 放学以后 | 漫画小编"
                + " | Rocket", list(new Intent(app, NewActivity.class)));
        assertEquals("返回 | 完结 | 放学以后 | 漫画小编 | Rocket", list(new Intent(app, OverActivity.class)));
        // Only the head of the list is checked.
        assertTrue(list(new Intent(app, HotActivity.class)).startsWith("返回 | 最热 | 海上少年 | 小林画画 | 置顶 | 迷宫探险"));

        Activity categories = StartApp.launch(new Intent(app, CategoryActivity.class));
        // The category row is filled from the server, so settle before reading it.
        StartApp.settle(categories);
        // the first category (热血, a hot word too): its albums only, not 迷宫探险 of 冒险 with the keyword 热血
        TextView category = (TextView) categories.findViewById(R.id.first_category_tv);
        assertEquals("热血", category.getText().toString());
        category.performClick();
        SearchAlbumActivity search = next(categories, SearchAlbumActivity.class);
        // Popularity is stripped here as it is in list().
        assertEquals("海上少年 | 小林画画", StartApp.text(search.findViewById(R.id.search_list)).replaceAll(" \\| \\d+", ""));
    }
}

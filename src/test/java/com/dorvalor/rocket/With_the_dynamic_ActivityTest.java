/*
 * Tests the feed posting screen With_the_dynamic_Activity, backed by a fake media provider that
 * lists one photo. postWithPhoto builds the shared start: it writes a small PNG to the app's
 * files, registers Pictures under the MediaStore authority, opens the photo picker from the first
 * grid cell, picks and confirms the photo, and resumes the posting screen so its grid holds two
 * cells. The tests then send the post and find it in the hot feed, try an empty post, or take the
 * photo out through the ImageExamine preview. Each outcome is checked in the grid, the toasts, and
 * Data's static idList and pathList.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.dorvalor.rocket.fragment.FriendsCartoonHotFragment;
import com.dorvalor.rocket.with_the_dynamic.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Posting a feed item with text and a photo chosen from the device's pictures. */
@RunWith(RobolectricTestRunner.class)
public class With_the_dynamic_ActivityTest {

    /** The device's pictures: one photo. */
    public static class Pictures extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider itself, and postWithPhoto
         * sets it before any query runs.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same one-row cursor, whatever its uri or selection: the file
            // path in DATA and id 7. The picker therefore sees exactly one picture.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            c.addRow(new Object[] {photo.getPath(), 7});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A posting screen with the device's one photo chosen through the photo picker. */
    static ActivityController<With_the_dynamic_Activity> postWithPhoto() throws Exception {
        // A real 40 by 30 PNG is written, so the path in the cursor points at an actual image
        // file.
        Pictures.photo = new File(Social.app().getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(Pictures.photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Registering under MediaStore.AUTHORITY sends the picker's image queries to Pictures.
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);

        ActivityController<With_the_dynamic_Activity> post = Robolectric.buildActivity(With_the_dynamic_Activity.class).setup();
        GridView photos = (GridView) post.get().findViewById(R.id.photo_gv);
        // On a grid with no photo yet, clicking cell 0 starts the picker. getNextStartedActivity
        // consumes that intent while the assertion checks its class.
        photos.performItemClick(null, 0, 0);
        assertEquals(PhotoAlbumChoiceActivity.class.getName(),
                shadowOf(post.get()).getNextStartedActivity().getComponent().getClassName());

        // Started activities are only recorded, so the picker is built by hand, without the
        // recorded intent.
        PhotoAlbumChoiceActivity choice = Robolectric.buildActivity(PhotoAlbumChoiceActivity.class).setup().get();
        GridView grid = (GridView) choice.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        choice.findViewById(R.id.confirm).performClick();
        assertTrue(choice.isFinishing());
        // The posting screen takes up the choice on resume, so pause and resume stand in for
        // returning from the picker.
        post.pause().resume();
        // Two cells: the photo plus one more. Taking the photo out brings the count back to 1.
        assertEquals(2, photos.getAdapter().getCount());
        return post;
    }

    @Test
    public void postWithAPhotoIsSentAndAppears() throws Exception {
        // Each test signs in a new customer on a device the server has not seen.
        Social.signInNew();
        ActivityController<With_the_dynamic_Activity> post = postWithPhoto();
        ((EditText) post.get().findViewById(R.id.content)).setText("今天的画");
        post.get().findViewById(R.id.send).performClick();
        // waitFor throws after 200 tries if the screen never finishes.
        Social.waitFor(() -> post.get().isFinishing());
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Data.idList.size());

        // The post is looked up by its text in the hot feed, hosted in an activity of its own. A
        // visible img_rl shows that the row carries the photo.
        View row = com.dorvalor.rocket.fragment.FriendsCartoonHotFragmentTest.row(Social.host(new FriendsCartoonHotFragment()), "今天的画");
        assertNotNull(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_rl).getVisibility());
    }

    @Test
    public void anEmptyPostIsNotSent() throws Exception {
        Social.signInNew();
        With_the_dynamic_Activity post = Robolectric.buildActivity(With_the_dynamic_Activity.class).setup().get();
        // With no text and no photo, send shows the no-content toast.
        post.findViewById(R.id.send).performClick();
        assertEquals(Social.app().getString(R.string.no_content_to_send), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChosenPhotoCanBeTakenOutBeforePosting() throws Exception {
        Social.signInNew();
        ActivityController<With_the_dynamic_Activity> post = postWithPhoto();
        GridView photos = (GridView) post.get().findViewById(R.id.photo_gv);
        // Cell 0 now holds the photo, so clicking it starts the ImageExamine preview instead of
        // the picker.
        photos.performItemClick(null, 0, 0);
        Intent preview = shadowOf(post.get()).getNextStartedActivity();
        ImageExamine examine = Robolectric.buildActivity(ImageExamine.class, preview).setup().get();
        ((CheckBox) examine.findViewById(R.id.abolish_affirm)).setChecked(false);
        ((ViewPager) examine.findViewById(R.id.vPager)).getChildAt(0).performClick();
        // Unticking the box and tapping the page finishes the preview. The removal shows in the
        // grid after resume and in the empty Data.pathList.
        assertTrue(examine.isFinishing());
        post.pause().resume();
        assertEquals(1, photos.getAdapter().getCount());
        assertTrue(Data.pathList.isEmpty());
    }

    @Test
    public void aPhotoUntickedAndLeftWithBackIsTakenOut() throws Exception {
        Social.signInNew();
        ActivityController<With_the_dynamic_Activity> post = postWithPhoto();
        ((GridView) post.get().findViewById(R.id.photo_gv)).performItemClick(null, 0, 0);
        ImageExamine examine = Robolectric.buildActivity(ImageExamine.class,
                shadowOf(post.get()).getNextStartedActivity()).setup().get();
        ((CheckBox) examine.findViewById(R.id.abolish_affirm)).setChecked(false);
        // Back with the box unticked also empties pathList, while idList still holds its one
        // entry.
        examine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(examine.isFinishing());
        assertEquals(1, Data.idList.size());
        assertTrue(Data.pathList.isEmpty());
    }
}

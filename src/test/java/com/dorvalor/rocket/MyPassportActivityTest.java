/*
 * Robolectric tests of the passport screens: nick name and signature editing, an avatar picked
 * from the gallery and cropped, phone binding through the pay client, and the avatar button with
 * no network. Tests sign in through Social, drive a screen, then compare the local user row from
 * stored() with the server's copy from onServer(). The avatar test answers the gallery pick and
 * then the crop through ShadowActivity.receiveResult, in the order the activity starts them.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dorvalor.payclient.BindIphoneActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My passport: the balance, a new avatar, a new nick name and signature. */
@RunWith(RobolectricTestRunner.class)
public class MyPassportActivityTest {

    /**
     * Reads the first row of the user table into a User and closes the cursor. Each call queries
     * again, so it sees changes written since the last call.
     */
    static User stored() {
        Cursor c = DbService.query(Social.app(), "user", null, null, null, null);
        c.moveToFirst();
        User u = User.parseCursor(c);
        c.close();
        return u;
    }

    /**
     * Fetches the user's record from the server through NetApi and returns its data object, whose
     * nickName, remarks and userPic fields the tests compare.
     */
    static JSONObject onServer(long uid) throws Exception {
        return new JSONObject(NetApi.getUserDataByCustomedId(String.valueOf(uid), "", "6")).getJSONObject("data");
    }

    @Test
    public void nickNameAndSignatureChangesPersist() throws Exception {
        long uid = Social.signInNew().uid;
        ModifyNickNameActivity nick = Robolectric.buildActivity(ModifyNickNameActivity.class).setup().get();
        ((EditText) nick.findViewById(R.id.ed)).setText("新名字");
        // In both editors, signature_tv is the view clicked to save. Each editor finishes once its
        // change is done, and the test waits for that before going on.
        nick.findViewById(R.id.signature_tv).performClick();
        Social.waitFor(nick::isFinishing);
        ModifySignatureActivity sign = Robolectric.buildActivity(ModifySignatureActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.ed)).setText("今天也要看漫画");
        sign.findViewById(R.id.signature_tv).performClick();
        Social.waitFor(sign::isFinishing);

        // Both values must be in the local user row and on the server, where the signature is kept
        // under remarks.
        assertEquals("新名字", stored().nickName);
        assertEquals("今天也要看漫画", stored().signature);
        assertEquals("新名字", onServer(uid).getString("nickName"));
        assertEquals("今天也要看漫画", onServer(uid).getString("remarks"));
    }

    @Test
    public void aCroppedPictureBecomesTheAvatar() throws Exception {
        long uid = Social.signInNew().uid;
        MyPassportActivity passport = Robolectric.buildActivity(MyPassportActivity.class).setup().get();
        // The avatar row opens a popup chooser, which getLatestPopupWindow finds through the
        // application's shadow.
        passport.findViewById(R.id.change_avatar_rl).performClick();
        PopupWindow chooser = shadowOf(Social.app()).getLatestPopupWindow();
        chooser.getContentView().findViewById(R.id.take_from_gallery_btn).performClick();

        ShadowActivity shadow = shadowOf(passport);
        // The gallery pick is answered with a media content URI, after which the activity must
        // start the crop action on it.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result returns a 150 by 150 bitmap under the data extra.
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The test waits until the stored avatar path contains upload/icon- followed by the uid,
        // for example upload/icon-42 for uid 42; the server's userPic must then match.
        Social.waitFor(() -> stored().avatarPic != null && stored().avatarPic.contains("upload/icon-" + uid));

        assertTrue(onServer(uid).getString("userPic").contains("upload/icon-" + uid));
    }

    @Test
    public void bindPhoneWaitsForAPayAccount() throws Exception {
        Social.signInNew(); // the pay client signed out: its "users" table is empty
        MyPassportActivity passport = Robolectric.buildActivity(MyPassportActivity.class).setup().get();
        passport.findViewById(R.id.bind_iphone_rl).performClick();
        // The first click must start no activity at all.
        assertNull(shadowOf(passport).getNextStartedActivity());
        Social.payAccount();
        passport.findViewById(R.id.bind_iphone_rl).performClick();
        // After Social.payAccount(), the same click must open the pay client's bind screen with
        // 100001 as opentId.
        Intent bind = shadowOf(passport).getNextStartedActivity();
        assertEquals(BindIphoneActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("100001", bind.getStringExtra("opentId"));
    }

    @Test
    public void withoutNetworkTheAvatarIsNotChanged() throws Exception {
        Social.signInNew();
        MyPassportActivity passport = Robolectric.buildActivity(MyPassportActivity.class).setup().get();
        // The network is switched off only after setup, so the screen opened normally. The avatar
        // click must then show the no-network tip.
        Social.networkOff();
        passport.findViewById(R.id.change_avatar_rl).performClick();
        assertEquals(Social.app().getString(R.string.no_network_tip), ShadowToast.getTextOfLatestToast());
    }
}

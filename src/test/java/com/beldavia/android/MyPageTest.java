/*
 * Tests the logged-in My page and the screens it opens, driving real views under Robolectric and
 * checking both the widgets and the account as the server returns it. Each test logs in first,
 * opens MyFragment through startOnMyPage, clicks views and then either inspects the page directly
 * or reads the user back with serverUser. Activities launched for a result (camera, gallery, crop)
 * are never really run: the test pops the recorded intent, writes the file that activity would
 * have produced, and hands a result back with receiveResult. Server work is asynchronous, so
 * checks that depend on it poll with waitUntil instead of asserting at once.
 */
package com.beldavia.android;

import static com.beldavia.TestSupport.loggedIn;
import static com.beldavia.TestSupport.post;
import static com.beldavia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.view.activity.AboutActivity;
import com.beldavia.android.view.activity.ChangeActivity;
import com.beldavia.android.view.activity.ChargeActivity;
import com.beldavia.android.view.activity.CollectActivity;
import com.beldavia.android.view.activity.HistoryActivity;
import com.beldavia.android.view.fragment.MyFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Issue 8: the My page, the head picture, profile and password changes, About; logged in. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest extends Screens {
    /**
     * Kept from the login so the password test can log in again with the same account.
     */
    private String mobile;

    @Before
    public void logIn() {
        // Runs before every test, so each one starts with a fresh login.
        mobile = loggedIn(app);
    }

    /**
     * The media provider's scan_file call, which Android makes for a camera intent's file:// output
     * (targetSdk &lt; 30) before the camera gets it; the file's own uri stands for the scanned one.
     */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with a Bundle whose EXTRA_STREAM is a file uri for the path passed
            // as arg, which is enough for the scan to return something usable.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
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

    private String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so calling this after each click
        // checks only the activity started by that click.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private JSONObject serverUser() throws Exception {
        // Posts get.user.item with the current token and returns only the "data" object, so the
        // checks compare against what the server stored.
        return post("User", "method", "get.user.item", "token", app.mUser.taken).getJSONObject("data");
    }

    private static void writeImage(File file) throws IOException {
        // An 80x80 solid red JPEG at quality 90 gives the image loading and cropping code a real,
        // decodable file.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The cache and output folders may not exist yet, and FileOutputStream would fail without
        // them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void myPageShowsTheServersUser() throws Exception {
        // Course 11's image is a picture the server actually serves, so using it as head_pic gives
        // the page something it can load.
        String image = post("Course", "method", "get.course.item", "course_id", "11").getJSONObject("data")
                .getString("image");
        post("User", "method", "set.user.item", "token", app.mUser.taken, "nickname", "Cleo", "head_pic", image);
        MyFragment my = startOnMyPage();
        // The head is expected at 60 dp; with a density of 2.0 this gives 120 pixels, and the
        // expected tag at 135 then ends in "120.0".
        int size = (int) (60 * app.getResources().getDisplayMetrics().density);
        // The drawable becomes a BitmapDrawable of this width only once loading and scaling have
        // finished, so this waits up to 5 s for that.
        waitUntil(() -> my.mHead.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) my.mHead.getDrawable()).getBitmap().getWidth() == size, 5000);
        assertEquals(image + size + ".0", my.mHead.getTag());
        assertEquals("Cleo", my.mHeadName.getText().toString());
        // The nickname is also written to the "userrealname" preference, not just shown.
        assertEquals("Cleo", prefs().getString("userrealname", ""));
        assertEquals(app.getString(R.string.fragment_my_vip_charge), my.vipleave.getText().toString());
        assertEquals(app.getString(R.string.fragment_my_btnlogout), my.btnLogin.getText().toString());
    }

    @Test
    public void switchesAreKeptAndRestored() throws Exception {
        MyFragment my = startOnMyPage();
        my.acceptPush.performClick();
        my.flowWatch.performClick();
        // The switches are saved as soon as they are clicked, before the page closes.
        assertTrue(prefs().getBoolean("userpush", false));
        assertTrue(prefs().getBoolean("userfwatch", false));
        closeScreens();
        // A new page after closeScreens has to read its switch states back from the preferences.
        MyFragment again = startOnMyPage();
        assertTrue(again.acceptPush.isChecked());
        assertTrue(again.flowWatch.isChecked());
        // flowDownload was never clicked, so it should still be off.
        assertFalse(again.flowDownload.isChecked());
    }

    @Test
    public void cleanEmptiesImageAndHeadCaches() throws Exception {
        MyFragment my = startOnMyPage();
        writeImage(new File(CacheManager.getHeadPath(), "old.jpg"));
        writeImage(new File(CacheManager.getImageCachePath(), "img"));
        my.mClean.performClick();
        // list() returning an empty array shows that the folders still exist but have been
        // emptied.
        assertEquals(0, new File(CacheManager.getHeadPath()).list().length);
        assertEquals(0, new File(CacheManager.getImageCachePath()).list().length);
        assertEquals(app.getString(R.string.fragment_clean_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenCollectHistoryAndCharge() {
        MyFragment my = startOnMyPage();
        my.mBtnCollect.performClick();
        assertEquals(CollectActivity.class.getName(), started(main));
        my.mBtnLearn.performClick();
        assertEquals(HistoryActivity.class.getName(), started(main));
        my.vipleave.performClick();
        assertEquals(ChargeActivity.class.getName(), started(main));
        my.mAbout.performClick();
        assertEquals(AboutActivity.class.getName(), started(main));
    }

    @Test
    public void headFromCameraIsCroppedUploadedAndShown() throws Exception {
        MyFragment my = startOnMyPage();
        my.mHead.performClick();
        assertTrue(main.popupWindow1.isShowing());
        // Registered under the "media" authority before the camera button is clicked, so the scan
        // call made while the camera intent is being launched has a provider to answer it.
        Robolectric.setupContentProvider(MediaScan.class, "media");
        main.popupWindow1.getContentView().findViewById(R.id.btn_pick_photo3).performClick();
        // the user allows the camera when asked
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric only records the request, so the test grants the permission and then calls
        // onRequestPermissionsResult itself with the recorded request code.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture the camera would have saved at EXTRA_OUTPUT; the result carries no
        // data Intent because the image is read from that file.
        writeImage(new File(shot.getPath()));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop has to work on the camera's own output uri.
        assertEquals(shot, crop.getData());
        // Likewise writes the crop's output file before reporting success.
        writeImage(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

        // The upload and the saving of "usericon" happen asynchronously, so this waits up to 10 s
        // for the preference to be filled.
        waitUntil(() -> !prefs().getString("usericon", "").isEmpty(), 10000);
        // The saved icon, the in-memory user and the server's head_pic all have to agree.
        assertEquals(prefs().getString("usericon", ""), serverUser().getString("head_pic"));
        assertEquals(app.mUser.mIcon, serverUser().getString("head_pic"));
        // the saved round head (legacy graphics: the circle's pixels are not drawn, only its file shown)
        assertEquals(main.headFileOld, my.mHead.getTag());
        assertTrue(my.mHead.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void headUploadReplyWithoutHashEndsTheWaitAndSaysSo() {
        startOnMyPage();
        // The dialog is shown first so the test can see the reply handling close it.
        main.waitDialog.show();
        // Sends message 1003 with a status-200 reply whose data is empty, straight to the main
        // handler, and idling the main looper then delivers it.
        main.mMainPresenter.mMainHandler.obtainMessage(1003, "{\"status\":200,\"data\":{}}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.waitDialog.isShowing());
        assertEquals(app.getString(R.string.fragment_my_up_head_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPickGoesToTheCrop() throws Exception {
        startOnMyPage().mHead.performClick();
        // In this code btn_take_photo opens the gallery (ACTION_GET_CONTENT), not the camera.
        main.popupWindow1.getContentView().findViewById(R.id.btn_take_photo).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        writeImage(picked);
        // A gallery result carries the picked picture as the data uri of the returned Intent.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
    }

    @Test
    public void profileChangeIsSavedAndShownOnMyPage() throws Exception {
        MyFragment my = startOnMyPage();
        my.mBtnImf.performClick();
        ChangeActivity change = open(ChangeActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.fragment_my_imf),
                ((TextView) change.mActionBar.findViewById(R.id.toolbar_title)).getText().toString());
        // The name field starts out filled with the current user name.
        assertEquals(app.mUser.mUserName, change.mEditText.getText().toString());
        change.mEditText.setText("Dora");
        change.name2.performClick();
        // The popup's btn_take_photo3 chooses male, which the server later stores as sex 1.
        change.popupWindow1.getContentView().findViewById(R.id.btn_take_photo3).performClick();
        assertEquals(app.getString(R.string.keyword_male), change.mValueView2.getText().toString());
        change.name3.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(1990, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's listener run and update the value view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-01-05", change.mValueView3.getText().toString());
        change.mActionBar.findViewById(R.id.toolbar_right).performClick();
        // The screen closes only after the save succeeds; the My page then shows the new name as
        // well.
        waitUntil(change::isFinishing, 5000);
        waitUntil(() -> "Dora".equals(my.mHeadName.getText().toString()), 5000);
        JSONObject user = serverUser();
        assertEquals("Dora", user.getString("nickname"));
        assertEquals(1, user.getInt("sex"));
        assertEquals("1990-01-05", user.getString("birthday"));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        MyFragment my = startOnMyPage();
        my.mBtnChangeCode.performClick();
        ChangeActivity change = open(ChangeActivity.class, shadowOf(main).getNextStartedActivity());
        change.showPassword.performClick();
        // showPassword changes the old-password field to visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                change.mCodeOld.getInputType());
        change.mCodeOld.setText("wrong1");
        change.mCodeNew.setText("secret2");
        change.mCodeNewConfirm.setText("secret2");
        View save = change.mActionBar.findViewById(R.id.toolbar_right);
        save.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        // A wrong old password leaves the screen open and only shows the server's message as a
        // toast.
        assertEquals("the old password is wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        // With "secret1" as the old password the save goes through and the screen finishes.
        change.mCodeOld.setText("secret1");
        save.performClick();
        waitUntil(change::isFinishing, 5000);
        // A status of 200 from logging in with the new password proves the change reached the
        // server.
        assertEquals(200, post("User", "method", "login.user.user", "username", mobile,
                "password", "secret2").getInt("status"));
    }

    @Test
    public void aboutShowsVersionAndRoundLogo() {
        AboutActivity about = open(AboutActivity.class, null);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        // the circle cut from the icon (square), scaled to a fifth of the screen width
        Bitmap logo = ((BitmapDrawable) about.findViewById(R.id.logo).getBackground()).getBitmap();
        // Integer division of the screen width, so a 1080-pixel-wide screen gives a 216-pixel
        // square logo.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 5, logo.getWidth());
        assertEquals(logo.getWidth(), logo.getHeight());
    }
}

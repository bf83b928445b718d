/*
 * Drives the main screen's My tab while logged in, against the test server: account info,
 * renaming, the about and exchange screens, the version check, logout, daily sign-in, password
 * change and photo upload. Each test logs in through the app, then taps views. It reads results
 * from shown text, toasts, dialogs, the next started intent and the shared CacheBean client.
 * Logging out and back in through loginAgain shows that a change was kept by the server and not
 * only on screen. Much of this work finishes later, so results are awaited with waitFor or a short
 * sleep before the asserts.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dev.letmecheck.activity.AboutActivity;
import com.dev.letmecheck.activity.ChangeNameActivity;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.LaunchActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.UpdateActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.fragment.MyFragment;


import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The My tab's account actions, logged in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAccountTest extends AccountTestBase {

    /**
     * Every test logs in as this number with "pw1"; only the password test moves it to "pw2",
     * within its own run.
     */
    private static final String MOBILE = "13700000001";

    /**
     * Tests tell images apart by bitmap width: 100 for a picked upload, 96 for the default photo.
     * Any drawable that is not a BitmapDrawable, null included, gives -1.
     */
    private static int photoWidth(MainActivity main) {
        Object d = ((ImageView) main.findViewById(R.id.my_img_photo)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /**
     * A session counts as live when /a/personal answers with status "0" for this sid. A failed
     * request becomes an AssertionError, so callers such as waitFor conditions need not handle
     * checked exceptions.
     */
    private boolean sessionLive(String sid) {
        try {
            return post("/a/personal", "sid", sid).contains("\"status\":\"0\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logged out on the My tab: the name opens the login screen. */
    private static void loginAgain(MainActivity main, String password) {
        tap(main, R.id.my_tv_name);
        // The intent started by the tap goes straight to login, so the tab must already be logged
        // out, or the tap would not start the login screen.
        login(main, next(main), MOBILE, password);
    }

    @Test
    public void accountActionsThenLogout() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        // Drops the intents that logging in started, so the next(main) calls below see only what
        // these taps start.
        shadowOf(main).clearNextStartedActivities();

        tap(main, R.id.my_lyt_userinfo);
        // Tapping the user info row opens its panel, which shows the mobile number as the user
        // name.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_content_lyt_userinfo).getVisibility());
        assertEquals(MOBILE, shown(main, R.id.my_tv_uname));

        tap(main, R.id.my_tv_name);
        ChangeNameActivity rename = start(ChangeNameActivity.class, next(main));
        // A fresh account's default name as the rename screen loads it.
        assertEquals("用户0001", shown(rename, R.id.change_name_et_name));
        text(rename, R.id.change_name_et_name).setText("小明");
        tap(rename, R.id.change_name_btn_save);
        // Saving finishes later: the condition holds only once the rename screen is finishing and
        // the tab shows the new name.
        waitFor(() -> rename.isFinishing() && shown(main, R.id.my_tv_name).equals("小明"));

        tap(main, R.id.my_lyt_about);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
        tap(main, R.id.my_tv_exchange);
        Intent exchange = next(main);
        assertEquals(IntegralActivity.class.getName(), exchange.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing "select" extra fails this check instead of
        // passing quietly.
        assertEquals(11, exchange.getIntExtra("select", 0));

        // as LaunchActivity leaves them: status 1 current, 2 update offered
        CacheBean.getClient().setIsUpdate(1);
        CacheBean.getClient().setVersionNo(1.0);
        tap(main, R.id.my_lyt_check);
        // With status 1 the check only pops a dialog and starts no screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Cancelled so the second case starts from a closed dialog.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        CacheBean.getClient().setIsUpdate(2);
        CacheBean.getClient().setVersionNo(1.5);
        tap(main, R.id.my_lyt_check);
        Intent update = next(main);
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update page address joins the server base, the cached version number 1.5 and
        // clientPlatform=2.
        assertEquals(server.url() + "/newVersionInfo?versionNo=1.5&clientPlatform=2", update.getStringExtra("loadUrl"));

        // Kept before logout, which clears the cached user. It is checked live first, so its later
        // death shows that logout reached the server.
        String sid = CacheBean.getClient().getSessionId();
        assertTrue(sessionLive(sid));
        tap(main, R.id.my_btn_exit);
        assertEquals("安全退出", ShadowToast.getTextOfLatestToast());
        // The toast shows at once, but the server-side logout lands later, hence the wait.
        waitFor(() -> !sessionLive(sid));
        assertEquals(main.getString(R.string.my_tv_name_defalut), shown(main, R.id.my_tv_name));
        assertEquals(main.getString(R.string.my_tv_integral_defalut), shown(main, R.id.my_tv_integral));
        assertEquals(main.getString(R.string.my_tv_day_defalut), shown(main, R.id.my_tv_sign_days));
        assertEquals(View.GONE, main.findViewById(R.id.my_btn_exit).getVisibility());
        // The cached client forgets the user as well as the screen.
        assertNull(CacheBean.getClient().getUsername());

        loginAgain(main, "pw1");
        // The new name comes back after a fresh login, so the rename was stored on the server.
        assertEquals("小明", shown(main, R.id.my_tv_name));
    }

    @Test
    public void versionCheckIsKeptAfterLogout() throws Exception {
        // LaunchActivity runs its version check, which leaves status 1 (current) in the cached
        // client.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> CacheBean.getClient().getIsUpdate() == 1);
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        tap(main, R.id.my_btn_exit);
        // Clears intents left by login and logout, so the assertNull below tests only the check
        // tap.
        shadowOf(main).clearNextStartedActivities();
        tap(main, R.id.my_lyt_check);
        // Logout keeps the update status, so the check still only shows the dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInOnceThenSignedPopupWithoutRequest() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        // The first tap sends the sign-in request. The popup reports success, a one-day streak and
        // the next day's points.
        tap(main, R.id.my_btn_sign);
        assertEquals("签到成功", dialogText(R.id.sign_pop_msg));
        assertEquals("已连续签到1天", dialogText(R.id.sign_pop_title));
        assertEquals("明天签到可以获得 6 积分", dialogText(R.id.sign_pop_desc));
        assertEquals("25", shown(main, R.id.my_tv_integral));
        assertEquals("已签到", shown(main, R.id.my_btn_sign));
        // Closes the popup so the next tap's popup is the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sign_pop_ok).performClick();

        // a second tap: a request would bring "签到成功" back into the popup
        tap(main, R.id.my_btn_sign);
        // Gives any request time to answer. Without the pause, the "already signed" text could
        // pass before a request had changed it.
        Thread.sleep(300);
        assertEquals("已签到", dialogText(R.id.sign_pop_msg));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sign_pop_ok).performClick();

        // signed in today, a new login starts in the signed state
        tap(main, R.id.my_btn_exit);
        loginAgain(main, "pw1");
        // A fresh login starts in the signed state the server reports for today.
        assertEquals("已签到", shown(main, R.id.my_btn_sign));
        tap(main, R.id.my_btn_sign);
        Thread.sleep(300);
        assertEquals("已签到", dialogText(R.id.sign_pop_msg));
        // The streak shown without a request is still one day.
        assertEquals("已连续签到1天", dialogText(R.id.sign_pop_title));
    }

    @Test
    public void failedSignInCanBeTriedAgain() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        String url = AppConstant.REQUEST_MCSS_URL;
        // Port 1 refuses the connection, so the sign-in request fails.
        AppConstant.REQUEST_MCSS_URL = "http://127.0.0.1:1"; // nothing answers there
        tap(main, R.id.my_btn_sign);
        // After the failure the button is back at its unsigned label and can be tapped again.
        waitFor(() -> "我要签到".equals(shown(main, R.id.my_btn_sign)));
        // The address is a static shared by the whole app, so it is put back before the retry,
        // which must reach the server.
        AppConstant.REQUEST_MCSS_URL = url;
        tap(main, R.id.my_btn_sign);
        waitFor(() -> "签到成功".equals(dialogText(R.id.sign_pop_msg)));
    }

    @Test
    public void signInAfterTheSessionEndedCanBeTriedAgain() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        // Ends the session on the server while the app still holds its sid, so the app's next
        // request is refused.
        post("/a/logout", "sid", CacheBean.getClient().getSessionId());
        tap(main, R.id.my_btn_sign);
        // A refused sign-in also returns the button to its unsigned label.
        waitFor(() -> "我要签到".equals(shown(main, R.id.my_btn_sign)));
    }

    /**
     * Fills the old, new and repeated password and taps OK. The user info panel must already be
     * open.
     */
    private static void changePwd(MainActivity main, String old, String pw, String again) {
        text(main, R.id.my_tv_old_password).setText(old);
        text(main, R.id.my_tv_new_password).setText(pw);
        text(main, R.id.my_tv_new_password_bak).setText(again);
        tap(main, R.id.my_userinfo_btn_ok);
    }

    @Test
    public void passwordChangeChecksThenNewPasswordLogsIn() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        tap(main, R.id.my_lyt_userinfo);
        // A wrong old password is rejected before the new ones are looked at.
        changePwd(main, "wrong", "pw2", "pw2");
        assertEquals("原始密码错误!", ShadowToast.getTextOfLatestToast());
        // Whitespace-only passwords count as empty and get the same message as a mismatch.
        changePwd(main, "pw1", " ", " ");
        assertEquals("两次密码输入为空或不一致！", ShadowToast.getTextOfLatestToast());
        changePwd(main, "pw1", "pw2", "pw3");
        assertEquals("两次密码输入为空或不一致！", ShadowToast.getTextOfLatestToast());

        changePwd(main, "pw1", "pw2", "pw2");
        waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
        // A successful change returns the panel to its first layout and clears the fields.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_lyt_init).getVisibility());
        assertEquals("", shown(main, R.id.my_tv_old_password));
        // The cached password follows the change, so later requests that use it stay valid.
        assertEquals("pw2", CacheBean.getClient().getPassword());

        tap(main, R.id.my_btn_exit);
        loginAgain(main, "pw2");
        // The second login works only if the server took the new password.
        assertEquals("用户0001", shown(main, R.id.my_tv_name));
    }

    @Test
    public void photoIsUploadedShownAndNamedByPersonal() throws Exception {
        MainActivity main = loginThroughApp(MOBILE, "pw1");
        tap(main, R.id.my_img_photo);
        // Tapping the photo starts a picker for a result, which the shadow records.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Robolectric's MediaStore answers any picked image with a 100x100 bitmap
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Hands the picked uri back as if the picker returned it. The photo shows at once, and the
        // upload's toast comes later.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(100, photoWidth(main));
        waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));

        // path is read with get(null), so it is a static field of MyFragment. It holds the file
        // written for the upload.
        Field path = MyFragment.class.getDeclaredField("path");
        path.setAccessible(true);
        assertFalse("temporary upload file deleted", new File((String) path.get(null)).exists());

        // logged out, the default photo (96 wide); logged in again, /a/personal names the upload
        tap(main, R.id.my_btn_exit);
        assertEquals(96, photoWidth(main));
        loginAgain(main, "pw1");
        // The photo is fetched after login, so the test waits for it to reach 100 wide.
        waitFor(() -> photoWidth(main) == 100);
    }
}

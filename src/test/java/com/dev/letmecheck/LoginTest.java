/*
 * Registers a user on the test server, then logs in through the login screen opened from the My
 * tab. It checks the account details shown there and the cached credentials. It also checks that a
 * blank or wrong password leaves the user logged out, with a toast or the server's message in an
 * error popup. Finally it checks that the login screen's more menu opens the register,
 * forgot-password and safety pages.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.dev.letmecheck.activity.ForgetAActivity;
import com.dev.letmecheck.activity.LoginActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.RegisterAActivity;
import com.dev.letmecheck.activity.ViewWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login from the My tab. */
public class LoginTest extends AccountTestBase {

    @Test
    public void loginShowsAccountOnMyTabAndIsRemembered() throws Exception {
        register("13800000001", "secret1");
        MainActivity main = openMyTab();
        login(main, next(main), "13800000001", "secret1");

        // A new account shows the 20-point registration reward, no sign-in days yet, and 5 points
        // for a sign-in.
        assertEquals("用户0001", shown(main, R.id.my_tv_name));
        assertEquals("20", shown(main, R.id.my_tv_integral));
        assertEquals("0", shown(main, R.id.my_tv_sign_days));
        assertEquals("5", shown(main, R.id.my_tv_sign_integral));
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_btn_exit).getVisibility());
        assertEquals("13800000001", CacheBean.getClient().getUsername());
        assertEquals("secret1", CacheBean.getClient().getPassword());

        // A fresh login screen fills in the saved username and password, which shows the login was
        // remembered.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", shown(again, R.id.login_username));
        assertEquals("secret1", shown(again, R.id.login_password));
    }

    @Test
    public void blankFieldsToastAndWrongPasswordShowsServerMessage() throws Exception {
        register("13800000002", "secret2");
        MainActivity main = openMyTab();
        LoginActivity login = start(LoginActivity.class, next(main));

        // A password of only spaces counts as blank and is rejected with a toast.
        typeLogin(login, "13800000002", "  ");
        assertEquals("用户名及密码不能为空!", ShadowToast.getTextOfLatestToast());

        // A wrong password reaches the server, and the popup shows the server's message under the
        // error title.
        typeLogin(login, "13800000002", "wrong");
        assertEquals("用户名或密码错误", dialogText(R.id.public_pop_msg));
        assertEquals(login.getString(R.string.public_pop_title_error), dialogText(R.id.public_pop_title));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(login.isFinishing());
        // The My tab still shows the default name and no username is cached, so a failed login
        // leaves no account state behind.
        assertEquals(main.getString(R.string.my_tv_name_defalut), shown(main, R.id.my_tv_name));
        assertEquals(null, CacheBean.getClient().getUsername());
    }

    @Test
    public void moreMenuOpensRegisterForgetAndSafety() {
        useSavedAddress();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] items = {R.id.login_pop_regist, R.id.login_pop_forget, R.id.login_pop_safety};
        Class<?>[] opened = {RegisterAActivity.class, ForgetAActivity.class, ViewWebActivity.class};
        Intent started = null;
        for (int i = 0; i < items.length; i++) {
            // The menu is reopened on each pass because choosing an item closes it.
            login.findViewById(R.id.login_more).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().findViewById(items[i]).performClick();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            started = next(login);
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
        }
        // After the loop, started holds the safety page's intent, which is given the server's
        // security centre URL.
        assertEquals(server.url() + "/securityCenter", started.getStringExtra("loadUrl"));
    }
}

/*
 * Tests the forgotten-password flow across ForgetAActivity, which takes the mobile and image code,
 * and ForgetBActivity, which takes the SMS code and the new password twice. stepOne registers the
 * account and waits for the image code picture; stepTwo fills step one with the server's latest
 * image code and starts the screen the app asked for. One test resets the password and proves only
 * the new one logs in; the other goes through each input check and server error. Pressing the
 * resend button is reported with countdownStarted so the timer is cancelled after the test.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.dev.letmecheck.activity.ForgetAActivity;
import com.dev.letmecheck.activity.ForgetBActivity;
import com.dev.letmecheck.activity.LoginActivity;
import com.dev.letmecheck.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password in two steps; the new password then logs in, the old one not. */
public class ForgetPasswordTest extends AccountTestBase {

    private static final String MOBILE = "13900000001";

    private ForgetAActivity stepOne() throws Exception {
        register(MOBILE, "oldpw");
        useSavedAddress();
        ForgetAActivity a = Robolectric.buildActivity(ForgetAActivity.class).setup().get();
        ImageView code = (ImageView) a.findViewById(R.id.forget_a_checkcode);
        // The picture arriving means the server has issued the image code that stepTwo reads back.
        waitFor(() -> code.getDrawable() != null);
        return a;
    }

    private ForgetBActivity stepTwo(ForgetAActivity a) {
        // With the right mobile and image code the app must start step two and finish step one.
        next(a, MOBILE, server.lastImageCode());
        ForgetBActivity b = start(ForgetBActivity.class, next(a));
        assertTrue(a.isFinishing());
        return b;
    }

    private static void next(ForgetAActivity a, String mobile, String code) {
        text(a, R.id.forget_a_et_uname).setText(mobile);
        text(a, R.id.forget_a_et_checkcode).setText(code);
        a.findViewById(R.id.forget_a_btn_next).performClick();
    }

    private static void ok(ForgetBActivity b, String code, String pw, String pwAgain) {
        text(b, R.id.forget_b_edittext_num).setText(code);
        text(b, R.id.forget_b_edittext_loginpasswd).setText(pw);
        text(b, R.id.forget_b_edittext_loginpasswd_bak).setText(pwAgain);
        b.findViewById(R.id.forget_b_btn_ok).performClick();
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        ForgetBActivity b = stepTwo(stepOne());
        assertEquals("验证码已发送至手机" + MOBILE + "，请注意查收", shown(b, R.id.forget_b_tv_hint));
        String registerCode = server.lastSmsCode(MOBILE);
        b.findViewById(R.id.forget_b_time).performClick();
        countdownStarted(b);
        // Waits for the server to hold a code other than the one registration produced and for the
        // countdown label to read 90s or 89s, allowing one tick.
        waitFor(() -> server.lastSmsCode(MOBILE) != registerCode
                && shown(b, R.id.forget_b_time).matches("(90|89)s"));
        // A short real wait plus a looper round, so the send reply has been handled; the screen
        // must still be open and the button still disabled.
        Thread.sleep(200);
        waitFor(() -> true);
        assertFalse("code sent, screen still open", b.isFinishing());
        assertFalse(b.findViewById(R.id.forget_b_time).isEnabled());

        // The code the server just sent, with matching passwords.
        ok(b, server.lastSmsCode(MOBILE), "newpw", "newpw");
        assertEquals("修改成功", dialogText(R.id.public_pop_title));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        // Dismissing the success popup closes the screen.
        waitFor(b::isFinishing);

        MainActivity main = openMyTab();
        // Opening the My tab logged out starts the login screen; the old password must now be
        // refused.
        LoginActivity login = typeLogin(start(LoginActivity.class, next(main)), MOBILE, "oldpw");
        assertEquals("用户名或密码错误", dialogText(R.id.public_pop_msg));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        typeLogin(login, MOBILE, "newpw");
        // The new password logs in and the My tab shows the account's name.
        waitFor(() -> login.isFinishing() && shown(main, R.id.my_tv_name).equals("用户0001"));
    }

    @Test
    public void fieldChecksAndServerErrors() throws Exception {
        ForgetAActivity a = stepOne();
        // A single space counts as empty and gets a toast.
        next(a, " ", server.lastImageCode());
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        next(a, "13900000009", server.lastImageCode());
        // A number never registered gets the server's popup; dismissing it leaves step one open
        // for the right number.
        assertEquals("该手机号未注册", dialogText(R.id.public_pop_msg));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        ForgetBActivity b = stepTwo(a);
        // Step two's local checks show their toasts in turn: empty code, blank password, then
        // passwords that differ.
        ok(b, "", "pw", "pw");
        assertEquals("请输入手机动态码！", ShadowToast.getTextOfLatestToast());
        ok(b, "123456", " ", "pw");
        assertEquals("密码及确认密码输入不能为空!", ShadowToast.getTextOfLatestToast());
        ok(b, "123456", "pw", "pw2");
        assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
        String registerCode = server.lastSmsCode(MOBILE);
        b.findViewById(R.id.forget_b_time).performClick();
        countdownStarted(b);
        waitFor(() -> server.lastSmsCode(MOBILE) != registerCode);
        // The "x" prefix makes a wrong code that still passes the local checks, so the server's
        // error popup shows and the screen stays open.
        ok(b, "x" + server.lastSmsCode(MOBILE), "pw", "pw");
        assertEquals("手机动态码错误", dialogText(R.id.public_pop_msg));
        assertEquals("提示", dialogText(R.id.public_pop_title));
        assertFalse(b.isFinishing());
        b.findViewById(R.id.forget_b_protocol).performClick();
        // The protocol link opens the server's terms page in the web screen.
        assertEquals(server.url() + "/termsOfService", next(b).getStringExtra("loadUrl"));
    }
}

/*
 * Tests two-step registration. RegisterAActivity takes the mobile number and an image code;
 * RegisterBActivity takes the SMS code and the password twice. The server's lastImageCode and
 * lastSmsCode supply the codes a user would read. Helpers fill each step's fields and press its
 * button, and the next started intent leads from one step to the next. The tests cover a full
 * register-then-login run, the SMS countdown's end and retry, and each step's field and server
 * checks.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.RegisterAActivity;
import com.dev.letmecheck.activity.RegisterBActivity;
import com.dev.letmecheck.activity.ViewWebActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register in two steps, then log in with the new account. */
public class RegisterTest extends AccountTestBase {

    /**
     * The image code shows only after the app loads it, so the test waits for the drawable before
     * reading lastImageCode.
     */
    private RegisterAActivity stepOne() {
        useSavedAddress();
        RegisterAActivity a = Robolectric.buildActivity(RegisterAActivity.class).setup().get();
        ImageView code = (ImageView) a.findViewById(R.id.register_a_checkcode);
        waitFor(() -> code.getDrawable() != null);
        return a;
    }

    /**
     * Overloads the one-argument next from the base class. This one fills step one and presses
     * Next, and next(a) then reads the intent it started.
     */
    private static void next(RegisterAActivity a, String mobile, String code) {
        text(a, R.id.register_a_et_uname).setText(mobile);
        text(a, R.id.register_a_et_checkcode).setText(code);
        a.findViewById(R.id.register_a_btn_next).performClick();
    }

    /**
     * Fills the SMS code and both passwords, then presses OK.
     */
    private static void ok(RegisterBActivity b, String code, String pw, String pwAgain) {
        text(b, R.id.register_b_edittext_num).setText(code);
        text(b, R.id.register_b_edittext_loginpasswd).setText(pw);
        text(b, R.id.register_b_edittext_loginpasswd_bak).setText(pwAgain);
        b.findViewById(R.id.register_b_btn_ok).performClick();
    }

    @Test
    public void registerThenLogIn() {
        RegisterAActivity a = stepOne();
        ImageView code = (ImageView) a.findViewById(R.id.register_a_checkcode);
        String shown = server.lastImageCode();
        Drawable before = code.getDrawable();
        code.performClick();
        // A tap reloads the code image, seen as a different drawable, and the server issues a new
        // code.
        waitFor(() -> code.getDrawable() != before);
        assertNotEquals(shown, server.lastImageCode());

        next(a, "13800000003", server.lastImageCode());
        RegisterBActivity b = start(RegisterBActivity.class, next(a));
        // Step one finishes once step two starts.
        assertTrue(a.isFinishing());
        assertEquals("验证码已发送至手机13800000003，请注意查收", shown(b, R.id.register_b_tv_hint));

        // The timer view asks for the SMS code and starts the countdown.
        b.findViewById(R.id.register_b_time).performClick();
        countdownStarted(b);
        waitFor(() -> server.lastSmsCode("13800000003") != null
                && shown(b, R.id.register_b_time).matches("(90|89)s"));
        // The timer stays disabled while counting.
        assertFalse(b.findViewById(R.id.register_b_time).isEnabled());

        ok(b, server.lastSmsCode("13800000003"), "newpw3", "newpw3");
        assertEquals("注册成功", dialogText(R.id.public_pop_title));
        // The success dialog keeps the screen open until its OK is pressed.
        assertFalse(b.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        waitFor(b::isFinishing);

        MainActivity main = openMyTab();
        login(main, next(main), "13800000003", "newpw3");
        assertEquals("用户0003", shown(main, R.id.my_tv_name));
        // A new account starts with this default name and 20 points.
        assertEquals("20", shown(main, R.id.my_tv_integral));
    }

    @Test
    public void countdownEndsThenCodeCanBeAskedAgain() throws Exception {
        RegisterAActivity a = stepOne();
        next(a, "13800000006", server.lastImageCode());
        RegisterBActivity b = start(RegisterBActivity.class, next(a));
        Field maxTime = RegisterBActivity.class.getDeclaredField("maxTime");
        maxTime.setAccessible(true);
        // maxTime is cut to 1 by reflection so the countdown ends within the test.
        maxTime.setInt(b, 1);
        TextView time = text(b, R.id.register_b_time);
        time.performClick();
        countdownStarted(b);
        Thread.sleep(2500); // ticks for 1s, the end and one more wait in the queue
        waitFor(() -> server.lastSmsCode("13800000006") != null);
        // When the countdown ends, the timer offers a resend.
        assertEquals("重新发送", shown(b, R.id.register_b_time));
        // The end restores the start value of 90 for the next countdown.
        assertEquals(90, maxTime.getInt(b));
        assertTrue(time.isEnabled());

        String first = server.lastSmsCode("13800000006");
        time.performClick();
        // A resend issues a new code and restarts the countdown.
        waitFor(() -> server.lastSmsCode("13800000006") != first && shown(b, R.id.register_b_time).matches("(90|89)s"));
        assertFalse(time.isEnabled());
    }

    @Test
    public void fieldChecksAndServerErrors() throws Exception {
        // Registers this number up front, so step one can hit the already-registered answer.
        register("13800000004", "taken");
        RegisterAActivity a = stepOne();
        // A whitespace-only mobile counts as empty.
        next(a, " ", server.lastImageCode());
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        // A wrong image code is refused in a popup.
        next(a, "13800000005", "0000");
        assertEquals("图片验证码错误", dialogText(R.id.public_pop_msg));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        next(a, "13800000004", server.lastImageCode());
        assertEquals("该手机号已注册", dialogText(R.id.public_pop_msg));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.public_pop_ok).performClick();
        // The protocol link opens the terms page in ViewWebActivity.
        a.findViewById(R.id.register_a_protocol).performClick();
        Intent terms = next(a);
        assertEquals(ViewWebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(server.url() + "/termsOfService", terms.getStringExtra("loadUrl"));

        next(a, "13800000005", server.lastImageCode());
        RegisterBActivity b = start(RegisterBActivity.class, next(a));
        // These step-two checks fail with toasts and send no request.
        ok(b, " ", "pw", "pw");
        assertEquals("请输入手机动态码！", ShadowToast.getTextOfLatestToast());
        ok(b, "123456", "pw", "");
        assertEquals("密码及确认密码输入不能为空!", ShadowToast.getTextOfLatestToast());
        ok(b, "123456", "pw", "pw2");
        assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
        // A valid form with no SMS code requested yet gets a prompt to fetch one first. The timer
        // is untouched and the screen stays open.
        ok(b, "123456", "pw", "pw");
        assertEquals("请先获取手机动态码", dialogText(R.id.public_pop_msg));
        assertEquals("提示", dialogText(R.id.public_pop_title));
        assertEquals("获取验证码", shown(b, R.id.register_b_time));
        assertFalse(b.isFinishing());
    }
}

/*
 * Helpers for the account-screen tests, built on AppTestBase's server and waitFor: they open the
 * main screen on the My tab, start the activity the app asked for after checking its target class,
 * type credentials, and read shown text and the latest dialog's text. A test that starts a code
 * countdown hands the activity to countdownStarted, and the After hook then cancels that
 * activity's private Timer.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dev.letmecheck.activity.LoginActivity;
import com.dev.letmecheck.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for the account screens (login, register, forgot password, My tab). */
public abstract class AccountTestBase extends AppTestBase {

    /**
     * Null unless the running test called countdownStarted; only the last activity handed in is
     * kept.
     */
    private Activity timed;

    /** The countdown Timer of a code screen outlives the test otherwise. */
    @After
    public void stopCountdown() throws Exception {
        if (timed != null) {
            // getDeclaredField only finds a field declared on the activity's own class, so the
            // timer field must live there and not in a superclass, or the hook throws.
            Field f = timed.getClass().getDeclaredField("timer");
            f.setAccessible(true);
            ((Timer) f.get(timed)).cancel();
        }
    }

    protected void countdownStarted(Activity a) {
        timed = a;
    }

    /** Opens the main screen on the My tab (logged out, it starts LoginActivity). */
    protected MainActivity openMyTab() {
        useSavedAddress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor(() -> true) runs the main looper once, so what setup and the click posted has
        // run before going on.
        waitFor(() -> true);
        main.findViewById(R.id.fyt_my).performClick();
        waitFor(() -> true);
        return main;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails the test when the app's intent targets a different activity, before anything is
        // built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent next(Activity a) {
        Intent[] i = new Intent[1];
        // The lambda stores each polled intent in the array so the loop can both test and keep it;
        // each call takes one started intent off the queue.
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    protected static LoginActivity typeLogin(LoginActivity login, String mobile, String password) {
        text(login, R.id.login_username).setText(mobile);
        text(login, R.id.login_password).setText(password);
        login.findViewById(R.id.login_ok).performClick();
        return login;
    }

    /** Logs in through the login screen the My tab started; returns once the My tab shows the name. */
    protected static void login(MainActivity main, Intent loginIntent, String mobile, String password) {
        LoginActivity login = typeLogin(start(LoginActivity.class, loginIntent), mobile, password);
        // Logged in once the login screen has finished and the My tab's name no longer shows the
        // default string.
        waitFor(() -> login.isFinishing() && !shown(main, R.id.my_tv_name)
                .equals(main.getString(R.string.my_tv_name_defalut)));
    }

    protected static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    protected static String shown(Activity a, int id) {
        return text(a, id).getText().toString();
    }

    /** The latest dialog's text in the view with that id, once it shows. */
    protected static String dialogText(int id) {
        // Polls because the app shows its dialogs from background replies; it returns as soon as
        // the latest dialog is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}

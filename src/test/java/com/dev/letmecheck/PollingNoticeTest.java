/*
 * Tests the polling TestService and the Notifier. The service is started again and again, and each
 * run is counted by its "Polling..." log line. Only the fifth start may post a notice. That
 * notice's content intent must open NotificationDetailsActivity showing the same title and
 * message, and its OK button must finish the screen. A second test calls Notifier directly to
 * check that the default flags follow the vibrate preference for send and do not for sendMsg.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dev.letmecheck.service.TestService;
import com.dev.pn.activity.NotificationDetailsActivity;
import com.dev.pn.common.Notifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The polling service posts a notice on its fifth start; the notice opens its details screen. */
@RunWith(RobolectricTestRunner.class)
public class PollingNoticeTest {

    /**
     * Counts log entries under the service's tag whose message is exactly "Polling...", one per
     * run.
     */
    private static long polls() {
        return ShadowLog.getLogsForTag("TestService").stream().filter(l -> l.msg.equals("Polling...")).count();
    }

    @Test
    public void fifthStartPostsNoticeThatOpensDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notices = shadowOf(context.getSystemService(NotificationManager.class));
        // The action is SERVICE_NAME, and the explicit class makes the intent resolve to
        // TestService.
        Intent start = new Intent(TestService.SERVICE_NAME).setClass(context, TestService.class);
        // create only. Each start below is sent with its own start id.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class, start).create();
        for (int i = 1; i <= 4; i++) {
            service.startCommand(0, i);
            int n = i;
            // Each start waits for its own log line before the next, so runs never overlap and the
            // count n marks the fourth start exactly. n is a copy because the lambda needs an
            // effectively final value.
            AppTestBase.waitFor(() -> polls() == n);
        }
        // Gives a late notice time to be posted, so the zero below means none was posted.
        Thread.sleep(100);
        assertEquals(0, notices.size());

        service.startCommand(0, 5);
        AppTestBase.waitFor(() -> notices.size() == 1);
        Notification notice = notices.getAllNotifications().get(0);
        assertEquals("xxx", shadowOf(notice).getContentTitle().toString());
        assertEquals("hi", shadowOf(notice).getContentText().toString());
        // The fifth start's notice asks for lights, sound and vibration.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                notice.defaults);

        // The saved intent of the notice's PendingIntent is what a tap would launch.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NotificationDetailsActivity.class.getName(), open.getComponent().getClassName());
        NotificationDetailsActivity details =
                Robolectric.buildActivity(NotificationDetailsActivity.class, open).setup().get();
        assertEquals("xxx", ((TextView) details.findViewById(R.id.notification_tv_title)).getText().toString());
        assertEquals("hi", ((TextView) details.findViewById(R.id.notification_tv_message)).getText().toString());
        details.findViewById(R.id.notification_btn_ok).performClick();
        // OK finishes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void sendAndSendMsgPostWithTheUsersSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Vibration is switched off. commit writes at once, so the Notifier built next sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("SETTINGS_VIBRATE_ENABLED", false).commit();
        ShadowNotificationManager notices = shadowOf(context.getSystemService(NotificationManager.class));
        Notifier notifier = new Notifier(context);
        notifier.send(new Intent(context, NotificationDetailsActivity.class), "t", "hello");
        assertEquals(1, notices.size());
        // Only the sound and vibrate bits are compared: sound stays on and vibrate follows the
        // preference.
        assertEquals(Notification.DEFAULT_SOUND, notices.getAllNotifications().get(0).defaults
                & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        // Clears the first notice, so the count below covers only sendMsg.
        context.getSystemService(NotificationManager.class).cancelAll();
        notifier.sendMsg("2", "k", "t2", "hello again", "u");
        assertEquals(1, notices.size());
        // sendMsg uses lights and sound, without vibrate.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND,
                notices.getAllNotifications().get(0).defaults);
    }
}

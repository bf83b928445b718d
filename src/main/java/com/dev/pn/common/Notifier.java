/*
 * Posts status-bar notifications that open NotificationDetailsActivity, gated by switches read
 * from the default shared preferences. The constructor fetches the preferences and notification
 * manager once, and each post reads the switches again. notify packs title and message into an
 * intent for sendNotification, while send and sendMsg build their notifications themselves. Every
 * post draws a fresh request code and notification id from one shared, time-seeded Random, so
 * successive posts show as separate notifications.
 */
package com.dev.pn.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dev.letmecheck.R;
import com.dev.pn.activity.NotificationDetailsActivity;

import java.util.Random;

/**
 * This class has some methods for displaying several type of notifications.
 */
public class Notifier {
	private static final String TAG = Notifier.class.getSimpleName();

	private static final Random random = new Random(System.currentTimeMillis());
	private Context context;
	private SharedPreferences sharedPreferences;
	private NotificationManager notificationManager;
	/**
	 * Last notification built by send or sendNotification, overwritten on every call; sendMsg uses
	 * a local variable instead.
	 */
	private Notification notification;

	/**
	 * The context is kept for toasts, intents and builders; preferences and the notification
	 * manager are looked up only here.
	 */
	public Notifier(Context context) {
		this.context = context;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	/**
	 * Logs all five values, masking the API key as *** when present, but only title and message go
	 * into the intent. Because posting runs through sendNotification, a notification appears even
	 * when the enabled switch is off.
	 */
	public void notify(String notificationId, String notificationApiKey, String notificationTitle, String notificationMessage, String notificationUri) {
		Log.d(TAG, "notify()...");
		Log.d(TAG, "notificationId=" + notificationId);
		Log.d(TAG, "notificationApiKey=" + (notificationApiKey != null ? "***" : null));
		Log.d(TAG, "notificationTitle=" + notificationTitle);
		Log.d(TAG, "notificationMessage=" + notificationMessage);
		Log.d(TAG, "notificationUri=" + notificationUri);
		
		Intent notificationIntent = new Intent(context, NotificationDetailsActivity.class);
		notificationIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		notificationIntent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
		sendNotification(notificationIntent, notificationTitle, notificationMessage);
	}
	
	
	/**
	 * Posts only when the enabled switch is on, otherwise just logs a warning. Unlike
	 * sendNotification it keeps the builder's defaults instead of resetting them to lights, and it
	 * uses FLAG_CANCEL_CURRENT.
	 */
	public void send(Intent notificationIntent, String notificationTitle, String notificationMessage) {
		if (sharedPreferences != null && this.isNotificationEnabled()) {
			if (sharedPreferences != null && this.isNotificationToastEnabled()) {
				Toast.makeText(context, notificationMessage, Toast.LENGTH_LONG).show();
			}
	
			// A random request code keeps this pending intent distinct from earlier ones, so an
			// older notification keeps its own extras.
			PendingIntent pending = PendingIntent.getActivity(context, random.nextInt(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			
			// The ticker keeps the first five characters plus an ellipsis, so "Hello world"
			// becomes "Hello..."; the message must not be null because its length is read.
			notification = new Notification.Builder(context).setAutoCancel(true).setTicker(notificationMessage.length() > 5 ? notificationMessage.substring(0, 5) + "..." : notificationMessage).setContentTitle(notificationTitle).setContentText(notificationMessage).setContentIntent(pending).setSmallIcon(R.drawable.notification).setWhen(System.currentTimeMillis()).build();
			
			if (sharedPreferences != null && this.isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
	
			if (sharedPreferences != null && this.isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
	
			// A random id makes each call add a new notification rather than update an existing
			// one.
			notificationManager.notify(random.nextInt(), notification);
		}
		else {
			Log.w(TAG, "Notificaitons disabled.");
		}
	}
	
	/**
	 * Builds and posts the same notification in both branches; the enabled switch only decides
	 * whether a toast may appear first or a warning is logged. Both branches set defaults to
	 * lights before ORing in sound and vibration.
	 */
	@Deprecated
	public void sendNotification(Intent notificationIntent, String notificationTitle, String notificationMessage) {
		if (sharedPreferences != null && this.isNotificationEnabled()) {
			if (sharedPreferences != null && this.isNotificationToastEnabled()) {
				Toast.makeText(context, notificationMessage, Toast.LENGTH_LONG).show();
			}
	
			PendingIntent pending = PendingIntent.getActivity(context, random.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			
			notification = new Notification.Builder(context).setAutoCancel(true).setTicker(notificationMessage.length() > 5 ? notificationMessage.substring(0, 5) + "..." : notificationMessage).setContentTitle(notificationTitle).setContentText(notificationMessage).setContentIntent(pending).setSmallIcon(R.drawable.notification).setWhen(System.currentTimeMillis()).getNotification();
			
			notification.defaults = Notification.DEFAULT_LIGHTS;
	
			if (sharedPreferences != null && this.isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
	
			if (sharedPreferences != null && this.isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
	
			notificationManager.notify(random.nextInt(), notification);
		}
		else {
			Log.w(TAG, "Notificaitons disabled.");
			
			PendingIntent pending = PendingIntent.getActivity(context, random.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			
			notification = new Notification.Builder(context).setAutoCancel(true).setTicker(notificationMessage.length() > 5 ? notificationMessage.substring(0, 5) + "..." : notificationMessage).setContentTitle(notificationTitle).setContentText(notificationMessage).setContentIntent(pending).setSmallIcon(R.drawable.notification).setWhen(System.currentTimeMillis()).getNotification();
			
			notification.defaults = Notification.DEFAULT_LIGHTS;
	
			if (sharedPreferences != null && this.isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
	
			if (sharedPreferences != null && this.isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
	
			notificationManager.notify(random.nextInt(), notification);
		}
	}

	/**
	 * Builds the notification through the plain constructor and setLatestEventInfo, passes all
	 * five values as extras, and shows the full message as ticker text.
	 */
	@Deprecated
	public void sendMsg(String notificationId, String notificationApiKey, String notificationTitle, String notificationMessage, String notificationUri) {
		Log.d(TAG, "notify()...");
		Log.d(TAG, "notificationId=" + notificationId);
		Log.d(TAG, "notificationApiKey=" + (notificationApiKey != null ? "***" : null));
		Log.d(TAG, "notificationTitle=" + notificationTitle);
		Log.d(TAG, "notificationMessage=" + notificationMessage);
		Log.d(TAG, "notificationUri=" + notificationUri);
		
		if (this.isNotificationEnabled()) {
			if (this.isNotificationToastEnabled()) {
				Toast.makeText(context, notificationMessage, Toast.LENGTH_LONG).show();
			}
			
			
			Notification notification = new Notification();
			// The icon is read from the NOTIFICATION_ICON preference and is 0 when that key is
			// unset.
			notification.icon = getNotificationIcon();
			notification.defaults = Notification.DEFAULT_LIGHTS;

			if (this.isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
	
			if (this.isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;			
			}
	
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			notification.when = System.currentTimeMillis();

			notification.tickerText = notificationMessage;
			
			Intent notificationIntent = new Intent(context, NotificationDetailsActivity.class);
			
			notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
			notificationIntent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
			notificationIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
			notificationIntent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
			notificationIntent.putExtra("NOTIFICATION_URI", notificationUri);

			// NEW_TASK lets the activity start outside an existing task. EXCLUDE_FROM_RECENTS and
			// NO_HISTORY keep it out of recents and the back stack. SINGLE_TOP with CLEAR_TOP
			// reuse a running instance instead of stacking a new one.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, random.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, notificationTitle, notificationMessage, contentIntent);
			
			notificationManager.notify(random.nextInt(), notification);
			
		}
		else {
			Log.w(TAG, "Notificaitons disabled.");
		}
	}

	private int getNotificationIcon() {
		return sharedPreferences.getInt("NOTIFICATION_ICON", 0);
	}

	/**
	 * Defaults when a key is unset: enabled, sound and vibrate are on, and toast is off.
	 */
	private boolean isNotificationEnabled() {
		return sharedPreferences.getBoolean("SETTINGS_NOTIFICATION_ENABLED", true);
	}

	private boolean isNotificationSoundEnabled() {
		return sharedPreferences.getBoolean("SETTINGS_SOUND_ENABLED", true);
	}

	private boolean isNotificationVibrateEnabled() {
		return sharedPreferences.getBoolean("SETTINGS_VIBRATE_ENABLED", true);
	}
	
	private boolean isNotificationToastEnabled() {
		return sharedPreferences.getBoolean("SETTINGS_TOAST_ENABLED", false);
	}
}

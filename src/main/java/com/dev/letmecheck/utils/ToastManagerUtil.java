/*
 * Shows a long or short toast at the top, center or bottom of the screen through static methods
 * that differ only in duration and gravity.
 */
package com.dev.letmecheck.utils;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManagerUtil {
	
	/**
	 * Holds the most recently created toast; each call replaces it, and no method here reads it
	 * back.
	 */
	private static Toast toast;
	
	public static void showMessageForTopLong(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		// Zero x and y offsets keep the toast exactly where the gravity places it, with no shift
		// from that edge or center.
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}
	
	public static void showMessageForCenterLong(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void showMessageForButtomLong(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	
	public static void showMessageForTopShort(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}
	
	public static void showMessageForCenterShort(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void showMessageForButtomShort(Activity activity, String message){
		toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
}

/*
 * Counts service start requests on background threads and shows a notification on every fifth one.
 * onCreate builds the Notifier that showNotification later uses from a polling thread, and the
 * shared count is changed only under the service's monitor.
 */
package com.dev.letmecheck.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dev.pn.common.Notifier;

public class TestService extends Service{
	private static final String TAG = TestService.class.getSimpleName();
    
    public static final String SERVICE_NAME = "com.fd.pn.service.PollingService";
    
    private Notifier notifier;
    
    /**
     * Number of polls since this service instance was created; it is never reset.
     */
    int count = 0; 	

	@Override
    public void onCreate() {
		initNotifiManager();
    }
	
	@Override
    public void onStart(Intent intent, int startId) {
        // Each start request spawns one thread that polls once and ends, so the count grows by one
        // per start: starts 1 to 4 only log, while the 5th and 10th also notify.
        new PollingThread().start();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service:onDestroy");
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven by start requests.
        return null;
    }
    
    private void initNotifiManager() {
        notifier = new Notifier(this);
    }

    private void showNotification() {
        notifier.notify("1","xxx","xxx", "hi", "www.baidu.com");
    }

    //每轮询五次弹出一次通知
    class PollingThread extends Thread{
        @Override
        public void run() {
            // The lock is the service, shared by every polling thread, so no increment is lost.
            synchronized (TestService.this) {
                Log.d(TAG, "Polling...");
                count++;
                if(count % 5 == 0) {
                    TestService.this.showNotification();
                    Log.d(TAG, "New message!");
                }
            }
        }
    }

}

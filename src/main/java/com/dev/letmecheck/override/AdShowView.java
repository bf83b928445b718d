/*
 * Base view that rotates ad images. When the view is attached, it clears the subclass's URL list
 * and starts the subclass's info thread, and a second thread waits for that thread and posts
 * MSG_LOADED. handler then shows image 0 and, while more than one URL exists, queues MSG_NEXT
 * every five seconds. Detaching stops the rotation by clearing isShowing and all pending messages.
 */
package com.dev.letmecheck.override;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.utils.ImageLoader;

import java.util.List;

/**
 * 广告轮播控件基类:
 * 显示时运行广告信息线程(填充子类的imageUrls), 线程结束后用ImageLoader依次轮播这些图片
 */
public abstract class AdShowView extends ImageView {

    // 轮播间隔(毫秒)
    private static final int SHOW_INTERVAL = 5000;

    private static final int MSG_LOADED = 1;
    private static final int MSG_NEXT   = 2;

    // 当前显示的图片下标
    private int current = 0;
    // 是否显示中(已附加到窗口)
    private boolean isShowing = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after detach, such as the MSG_LOADED the waiting thread
            // posts once the view is already gone.
            if (!isShowing) {
                return;
            }
            switch (msg.what) {
                case MSG_LOADED:
                    current = 0;
                    showImage();
                    break;
                case MSG_NEXT:
                    // current can pass the end, and showImage wraps it. Example: with 3 URLs,
                    // current goes from 2 to 3 and is reset to 0.
                    current++;
                    showImage();
                    break;
                default:
                    break;
            }
        }
    };

    public AdShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 广告图片URL列表(由广告信息线程填充)
     */
    protected abstract List<String> getImageUrls();

    /**
     * 生成广告信息线程
     */
    protected abstract Thread newAdInfoThread(String servUrl);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isShowing = true;
        // 线程只追加不清空, 请求前先清空
        getImageUrls().clear();
        final Thread adInfoThread = newAdInfoThread(AppConstant.REQUEST_MCSS_URL);
        adInfoThread.start();
        // 等待线程结束后通知显示
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // join blocks only this helper thread, not the UI thread, so the list is read
                    // only after the info thread has finished filling it.
                    adInfoThread.join();
                } catch (InterruptedException e) {
                    return;
                }
                handler.sendEmptyMessage(MSG_LOADED);
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        isShowing = false;
        // A null token removes every pending message, so no MSG_NEXT fires after detach.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * 显示当前图片, 多于一张时定时切换到下一张
     */
    private void showImage() {
        // Removing first keeps at most one MSG_NEXT queued, so a MSG_LOADED during rotation does
        // not start a second timer.
        handler.removeMessages(MSG_NEXT);
        List<String> imageUrls = getImageUrls();
        if (imageUrls.isEmpty()) {
            return;
        }
        if (current >= imageUrls.size()) {
            current = 0;
        }
        new ImageLoader().displayImageForSrc(imageUrls.get(current), this);
        // With a single URL the image is shown once and no timer is set.
        if (imageUrls.size() > 1) {
            handler.sendEmptyMessageDelayed(MSG_NEXT, SHOW_INTERVAL);
        }
    }
}

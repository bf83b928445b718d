/*
 * Supplies the ad carousel with its image list and its loader thread: getImageUrls hands
 * AdShowView the static imageUrls list, which every instance shares, and newAdInfoThread builds a
 * GetTopAdInfoThread for the given server URL.
 */
package com.dev.letmecheck.override;

import android.content.Context;
import android.util.AttributeSet;

import com.dev.letmecheck.thread.GetTopAdInfoThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页顶部广告轮播控件
 */
public class SlideShowView extends AdShowView {

    // 广告图片URL(由GetTopAdInfoThread填充)
    public static List<String> imageUrls = new ArrayList<String>();

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    protected Thread newAdInfoThread(String servUrl) {
        // The thread is only built here and not started; its second argument is always null.
        return new GetTopAdInfoThread(servUrl, null);
    }
}

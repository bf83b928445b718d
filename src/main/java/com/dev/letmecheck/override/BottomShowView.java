/*
 * Home screen bottom ad carousel: it supplies AdShowView with the static URL list that
 * GetBottomAdInfoThread fills and creates that thread.
 */
package com.dev.letmecheck.override;

import android.content.Context;
import android.util.AttributeSet;

import com.dev.letmecheck.thread.GetBottomAdInfoThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页底部广告轮播控件
 */
public class BottomShowView extends AdShowView {

    // 广告图片URL(由GetBottomAdInfoThread填充)
    public static List<String> imageUrls = new ArrayList<String>();

    public BottomShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<String> getImageUrls() {
        // The list is static, so all instances share it, and each attach clears it before the
        // thread refills it.
        return imageUrls;
    }

    @Override
    protected Thread newAdInfoThread(String servUrl) {
        return new GetBottomAdInfoThread(servUrl, null);
    }
}

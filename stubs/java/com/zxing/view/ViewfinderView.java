/*
 * Stand-in for the zxing Android glue's ViewfinderView (com.zxing, not served by any registry): the overlay over
 * the camera preview: a dimmed surround and a framing rectangle in the middle; drawViewfinder() redraws it.
 */
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is a centred square, 3/5 of the shorter side (1080x1920 gives 648, left 216),
        // not CameraManager's framing rectangle as in the zxing glue.
        int size = Math.min(width, height) * 3 / 5;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int right = left + size;
        int bottom = top + size;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}

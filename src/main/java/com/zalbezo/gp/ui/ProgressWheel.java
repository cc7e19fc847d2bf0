/*
 * Draws a turning 270-degree arc while spinning is set. spin() sets the flag and invalidates. Each
 * onDraw paints the arc, moves the angle on and schedules the next frame, so the loop keeps itself
 * going. stopSpinning() clears the flag and angle, so the next draw paints nothing.
 */
package com.zalbezo.gp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 等待进度圈：spin() 开始旋转，stopSpinning() 停止
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF5588FF);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!spinning) {
            return;
        }
        // The stroke is centred on the arc's path, so insetting by the full stroke width keeps it
        // inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // The arc moves 8 degrees per frame and wraps at 360, so its speed follows the frame rate:
        // 60 frames a second gives 480 degrees a second.
        angle = (angle + 8) % 360;
        postInvalidateOnAnimation();
    }
}

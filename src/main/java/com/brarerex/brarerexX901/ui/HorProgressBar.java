/*
 * Draws a grey rounded track across the whole view and, on top of it, a blue rounded bar whose
 * width is the progress share of the view's width. setProgress clamps its value to 0..100 and
 * triggers a redraw.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar with rounded ends showing a progress of 0-100 (a consumable's remaining life).
 */
public class HorProgressBar extends View {
    private static final int MAX = 100;
    private int progress;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public HorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX));
        // Uses postInvalidate, so setProgress can be called from any thread, not only the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        if (progress > 0) {
            // For example, a width of 300 and a progress of 40 give a bar 120 wide; at progress 0
            // the bar is not drawn at all.
            rect.set(0, 0, getWidth() * progress / (float) MAX, getHeight());
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}

/*
 * Draws a grey ring inside the view's largest centred square, then a blue arc on the same ring
 * that starts at the top and sweeps clockwise through progress/max of a full turn. The
 * whole-number percentage is drawn in the centre. setMax and setProgress each trigger a redraw.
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
 * Ring that fills clockwise from the top as progress grows toward max (100 unless set), with the
 * percentage in its centre.
 */
public class RoundProgressBar extends View {
    private int max = 100;
    private int progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        textPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        textPaint.setTextSize(20 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    /**
     * Clamped to the max in effect at this call, so setMax should come first; with the default of
     * 100, setProgress(150) stores 100 even if setMax(200) follows.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        // Inset by half the stroke width so the ring's outer edge touches the square instead of
        // being clipped.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        if (max > 0) {
            canvas.drawArc(oval, -90, 360f * progress / max, false, progressPaint);
        }
        // Integer division rounds down, so a progress of 2 with a max of 3 shows 66%.
        int percent = max > 0 ? progress * 100 / max : 0;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the middle of the text sits at half the view's height.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(percent + "%", getWidth() / 2f, y, textPaint);
    }
}

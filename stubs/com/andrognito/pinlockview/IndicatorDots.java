/*
 * The dot size is fixed at 14 dp and the colour at dark grey. The attribute set only reaches View,
 * unlike the library's IndicatorDots, which reads its dot size and colours from layout attributes.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the PinLockView library's IndicatorDots (not served): a row of dots, one filled
 * per digit typed. Type 0 shows one dot per digit of the pin length; other types show only the
 * filled dots.
 */
public class IndicatorDots extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private int indicatorType;
    private int pinLength = 4;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 14 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.DKGRAY);
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
        invalidate();
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    void updateDot(int length) {
        filled = length;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pinLength * dotSize * 2);
        int height = (int) (dotSize * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = indicatorType == 0 ? pinLength : filled;
        float start = (getWidth() - count * dotSize * 2) / 2;
        float radius = dotSize / 2;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(start + dotSize * (2 * i + 1), getHeight() / 2f, radius, paint);
        }
    }
}

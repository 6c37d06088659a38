/*
 * Frame layout that can draw a rectangle outline inset by one pixel and can swallow touch events
 * aimed at itself; package-visible flags switch each behaviour.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

// A frame layout with an optional border and the option to ignore touch input

public class BorderedFrameLayout extends FrameLayout {
    boolean drawBorder = false;
    boolean touchEnabled = true;
    Paint borderPaint = null;

    public BorderedFrameLayout(Context context) {
        super(context);
        // Layouts skip onDraw by default; this turns drawing on so the border appears.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        if (drawBorder == true) {
            if (borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRect(1, 1, (getWidth()-1), (getHeight()-1), borderPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks the event as handled, so it is consumed here.
        if (touchEnabled == false)
            return true;
        else
            return super.onTouchEvent(event);
    }

}

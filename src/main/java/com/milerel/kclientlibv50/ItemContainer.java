package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.AbsoluteLayout;

/**
 * Holds a grid, or the controls of one grid row, at their places. With the standard style it
 * draws a border, in the highlight colour when one is set.
 */
@SuppressWarnings("deprecation")
public class ItemContainer extends AbsoluteLayout {
    public boolean standardStyle;
    /** The size in pixels that the grid gave the row. */
    public int width, height;
    private int highlight;
    private final Paint paint = new Paint();

    public ItemContainer(CMyFormDlg dialog, Object owner, Context context) {
        super(context);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setHighlight(int color) {
        highlight = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (standardStyle) {
            paint.setColor(highlight != 0 ? highlight : Color.LTGRAY);
            paint.setStrokeWidth(highlight != 0 ? 3 : 1);
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        }
    }
}

package com.milerel.kclientlibv50;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Where a page is drawn: the page's bitmap (none for a PDF page), its canvas, and the paint.
 */
public class PaintContext {
    public Bitmap bitmap;
    public Canvas canvas;
    public Paint paint;
}

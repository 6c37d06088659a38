/*
 * All drawing calls share one Paint, so a font or colour once set holds for all later text and
 * shapes. Strokes reset the style to fill and the line width to 0 afterwards. Only drawImage
 * fails, returning 1 with a message when the file cannot be decoded; every other call returns 0.
 */
package com.milerel.kclientlibv50;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a printer device that a caller hands the driver (a device): it draws the calls
 * it gets on a white bitmap a page, at 203 dots per inch, and keeps the pages. A page begins with
 * its first drawing and ends with endPage or nextPage.
 */
public class BitmapDeviceLink implements DeviceLink {
    public final List<Bitmap> pages = new ArrayList<Bitmap>();
    public String jobName;
    private final int width, height;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** A device whose pages are width by height dots. */
    public BitmapDeviceLink(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int startJob(String name, StringHolder error) {
        jobName = name;
        canvas = null;
        return 0;
    }

    public int getPageSetup(CommandSpec pageSize, CommandSpec resolution, CommandSpec originX, CommandSpec originY, StringHolder error) {
        pageSize.value = 0;
        resolution.value = 203;
        originX.value = 0;
        originY.value = 0;
        return 0;
    }

    /** The current page, begun when needed. */
    private Canvas page() {
        if (canvas == null) {
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            pages.add(page);
            canvas = new Canvas(page);
        }
        return canvas;
    }

    public int nextPage(StringHolder error) {
        return endPage(error);
    }

    public int endPage(StringHolder error) {
        canvas = null;
        return 0;
    }

    public int endJob(StringHolder error) {
        canvas = null;
        return 0;
    }

    /** size: the text height in dots. */
    public int setFont(double size, boolean bold, boolean italic, boolean underline, String name, StringHolder error) {
        paint.setTypeface(Typeface.create(name, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));
        paint.setTextSize((float) size);
        paint.setUnderlineText(underline);
        return 0;
    }

    public int setColor(String color, StringHolder error) {
        paint.setColor(CUtil.ParseColor(color, ""));
        return 0;
    }

    public int drawImage(String path, int x, int y, int width, int height, StringHolder error) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            error.value = "Cannot read the image " + path;
            return 1;
        }
        page().drawBitmap(image, null, new Rect(x, y, x + width, y + height), null);
        return 0;
    }

    private int stroke(CellStyle cell, boolean ellipse) {
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF(cell.left(), cell.top(), cell.right(), cell.bottom());
        if (ellipse) {
            page().drawOval(rect, paint);
        } else {
            page().drawRect(rect, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        return 0;
    }

    public int drawRectangle(CellStyle cell, StringHolder error) {
        return stroke(cell, false);
    }

    public int drawEllipse(CellStyle cell, StringHolder error) {
        return stroke(cell, true);
    }

    public int drawLine(int x1, int y1, int x2, int y2, int width, StringHolder error) {
        paint.setStrokeWidth(Math.max(1, width));
        page().drawLine(x1, y1, x2, y2, paint);
        paint.setStrokeWidth(0);
        return 0;
    }

    /** align bit 0 centres, bit 1 aligns right; the text stands on the cell's top plus its ascent. */
    public int drawText(String text, CellStyle cell, int align, StringHolder error) {
        float textWidth = paint.measureText(text);
        float x = (align & 1) != 0 ? cell.left() + (cell.width() - textWidth) / 2 : (align & 2) != 0 ? cell.right() - textWidth : cell.left();
        page().drawText(text, x, cell.top() - paint.ascent(), paint);
        return 0;
    }

    public int measureText(String text, int flags, CommandSpec height, StringHolder error) {
        height.value = (int) Math.ceil(paint.descent() - paint.ascent());
        return 0;
    }

    public int getTextWidth(String text, int flags, CommandSpec width, StringHolder error) {
        width.value = (int) Math.ceil(paint.measureText(text));
        return 0;
    }
}

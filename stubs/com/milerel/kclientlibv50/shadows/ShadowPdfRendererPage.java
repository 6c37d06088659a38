/*
 * render ignores clip, transform and mode and scales by width alone, whereas Android, given no
 * transform, stretches the page to fill the destination.
 */
package com.milerel.kclientlibv50.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for a page of Android's PdfRenderer (see ShadowPdfRenderer): PDFBox renders the page
 * to fill the destination bitmap.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    static PdfRenderer.Page open(ShadowPdfRenderer owner, int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPdfRendererPage shadow = Shadow.extract(page);
        shadow.owner = owner;
        shadow.index = index;
        return page;
    }

    private PDRectangle box() {
        return owner.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    /** In points. */
    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
        BufferedImage image = owner.renderer.renderImage(index, destination.getWidth() / box().getWidth());
        int width = Math.min(image.getWidth(), destination.getWidth()), height = Math.min(image.getHeight(), destination.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
    }
}

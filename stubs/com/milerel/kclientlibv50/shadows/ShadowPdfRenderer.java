package com.milerel.kclientlibv50.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's PdfRenderer, whose native PDF reader doesn't run under Robolectric
 * (registered for the whole run in robolectric.properties): Apache PDFBox reads the document and
 * renders its pages.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ShadowPdfRendererPage.open(this, index);
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}

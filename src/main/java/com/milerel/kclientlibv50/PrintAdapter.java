/*
 * Sends an already drawn document to the print framework: onLayout only names the print job, and
 * onWrite streams the whole PdfDocument into the file that the print service supplies.
 */
package com.milerel.kclientlibv50;

import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands a PDF document that the driver drew to the Android print service.
 */
public class PrintAdapter extends PrintDocumentAdapter {
    private final PdfDocument document;
    private final String name;

    public PrintAdapter(CMyFormDlg dialog, PdfDocument document, String name) {
        this.document = document;
        this.name = name;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
            LayoutResultCallback callback, Bundle extras) {
        // Sets no page count, so the count stays unknown, and passes true as changed, so the
        // framework always asks for a fresh write.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Every page is written and reported as ALL_PAGES, whatever ranges the pages argument asks
        // for.
        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            document.writeTo(out);
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // A failed write is reported with the exception's message, which may be null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}

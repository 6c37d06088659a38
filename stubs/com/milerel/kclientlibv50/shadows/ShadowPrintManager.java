/*
 * print runs the adapter at once with fixed A4 attributes. It ignores the attributes argument and
 * the layout and write results, and returns null, where Android prints asynchronously and returns
 * the PrintJob.
 */
package com.milerel.kclientlibv50.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's print service (a host, registered for the whole run in
 * robolectric.properties): print takes the document at once, through the adapter's layout and
 * write, and keeps each printed document's name and bytes.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** A document the print service took. */
    public static class Printed {
        public final String name;
        public final byte[] document;

        Printed(String name, byte[] document) {
            this.name = name;
            this.document = document;
        }
    }

    public static final List<Printed> printed = new ArrayList<Printed>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
        File file = File.createTempFile("print", ".pdf");
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onStart();
            PrintAttributes printAttributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            adapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                }
            }, new Bundle());
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                }
            });
            adapter.onFinish();
        }
        printed.add(new Printed(name, Files.readAllBytes(file.toPath())));
        file.delete();
        return null;
    }
}

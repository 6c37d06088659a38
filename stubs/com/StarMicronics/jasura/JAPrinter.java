package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a printer device's SDK (its methods are named as the device's library names
 * them): it keeps the bitmaps it is sent and the cuts it is asked for, and reports its paper
 * and online state, which a test may set.
 */
public class JAPrinter {
    /** The printer's state: a offline, b out of paper. */
    public static class Status {
        public boolean a;
        public boolean b;
    }

    /** Every printer made, so that a run can see what each was sent. */
    public static final List<JAPrinter> printers = new ArrayList<JAPrinter>();
    public final Status status = new Status();
    public final List<Bitmap> printed = new ArrayList<Bitmap>();
    public int cuts;
    public boolean open;
    public int density;

    public JAPrinter() {
        printers.add(this);
    }

    /** Opens the printer. */
    public void c() {
        open = true;
    }

    /** Sets the print density. */
    public void j(int density) {
        this.density = density;
    }

    /** The printer's state. */
    public Status k() {
        return status;
    }

    /** Prints a bitmap. */
    public void h(Bitmap bitmap) {
        if (!open) {
            throw new IllegalStateException("The printer is not open.");
        }
        printed.add(bitmap);
    }

    /** Feeds and cuts the paper, fully when full is set. */
    public void d(boolean full) {
        cuts++;
    }

    /** Closes the printer. */
    public void i() {
        open = false;
    }
}

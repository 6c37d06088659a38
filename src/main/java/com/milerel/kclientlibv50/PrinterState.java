package com.milerel.kclientlibv50;

/**
 * The state of a label printer's job.
 */
public enum PrinterState {
    IDLE, PRINTING
}

package com.milerel.kclientlibv50;

/**
 * A size handed back by PrinterDriver.computeScale.
 */
public class ScaleHolder {
    public double value;

    public ScaleHolder(double value) {
        this.value = value;
    }
}

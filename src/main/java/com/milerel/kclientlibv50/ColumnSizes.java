package com.milerel.kclientlibv50;

/**
 * A grid cell's width and height, in form units.
 */
public class ColumnSizes {
    public int width;
    public int height;
}

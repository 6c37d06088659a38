/*
 * Holds one rectangle as four plain ints that the setters store unchecked; getLeft and getTop
 * return the same values as getX and getY.
 */
package com.milerel.kclientlibv50;

/**
 * A control's place and size, in form units.
 */
public class RectBounds {
    /**
     * All four start at zero, so an unset rectangle sits at the origin with no size.
     */
    private int x, y, width, height;

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

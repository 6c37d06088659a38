/*
 * Holds a rectangle's four edges as doubles, which the constructor and inset both set through set;
 * the getters truncate each edge, and the width and height, to int.
 */
package com.milerel.kclientlibv50;

/**
 * A printed cell: its left, top, right and bottom edges in dots.
 */
public class CellStyle {
    private double left, top, right, bottom;

    public CellStyle() {
    }

    public CellStyle(double left, double top, double right, double bottom) {
        set(left, top, right, bottom);
    }

    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Moves each edge inwards by the given dots. */
    public void inset(int left, int top, int right, int bottom) {
        set(this.left + left, this.top + top, this.right - right, this.bottom - bottom);
    }

    public int left() {
        return (int) left;
    }

    public int top() {
        return (int) top;
    }

    public int right() {
        return (int) right;
    }

    public int bottom() {
        return (int) bottom;
    }

    public int width() {
        // Truncates the difference, not the edges: left 0.6 and right 10.4 give 9, while right() -
        // left() gives 10.
        return (int) (right - left);
    }

    public int height() {
        return (int) (bottom - top);
    }
}

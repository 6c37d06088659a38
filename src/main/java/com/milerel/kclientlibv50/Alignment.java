/*
 * Nine positions, each a vertical part then a horizontal part; BaseControl starts each control at
 * CENTER_LEFT.
 */
package com.milerel.kclientlibv50;

public enum Alignment {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}

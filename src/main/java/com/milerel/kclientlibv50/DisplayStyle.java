package com.milerel.kclientlibv50;

/**
 * How a control is drawn: with the standard border, with its own look, or bare.
 */
public enum DisplayStyle {
    STANDARD, CUSTOM, NONE
}

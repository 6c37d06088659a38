package com.milerel.kclientlibv50;

/**
 * An int array handed back by a call.
 */
public class IntArrayHolder {
    public int[] value;
}

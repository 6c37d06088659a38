package com.milerel.kclientlibv50;

/**
 * An int handed back by a call: a count, a size, or the index of a new row.
 */
public class CommandSpec {
    public int value;
    public int index;

    public CommandSpec(int value) {
        this.value = value;
    }
}

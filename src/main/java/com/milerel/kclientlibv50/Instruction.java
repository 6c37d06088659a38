package com.milerel.kclientlibv50;

/**
 * A string handed back by a call.
 */
public class Instruction {
    public String value;

    public Instruction(String value) {
        this.value = value;
    }
}

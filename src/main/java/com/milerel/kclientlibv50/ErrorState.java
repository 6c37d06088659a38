package com.milerel.kclientlibv50;

/**
 * The error a script run ended with; code 0 for none.
 */
public class ErrorState {
    public int code;
    public int line;
    public String text = "";
    public String source = "";
}

/*
 * One entry of a mapping response: its index byte and its name.
 */
package com.norrelix.nurapi;

public class AntennaInfo {
    public int index;
    public String name;
}

package com.norrelix.nurapi;

/**
 * An antenna that an extended stream uses.
 */
public class AntennaSource {
    public int antenna;

    public AntennaSource(int antenna) {
        this.antenna = antenna;
    }
}

/*
 * Maps the reader's setup to and from its wire form by reflection, looking up each setting field
 * by the index of its mask bit. write puts a mask and then the numbers of each field it selects;
 * read takes the mask and fills only the fields that mask names. Both walk the indexes 1 to 30 in
 * the same order, so their layouts match. A Pair takes two 32-bit values, an array one value for
 * each of its items, and any other field one value.
 */
package com.norrelix.nurapi;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The reader's setup: setting{i} is the field of mask bit 1 << (i - 1). Among them are the
 * transmit level (setting6), the auto sleep time (setting7) and the beep volume (setting8). On the
 * wire: the mask, then each included field in order, its numbers as 32-bit values.
 */
public class ReaderSettings {
    public static class Pair {
        public int first;
        public int second;
    }

    /** The fields included. */
    public int mask;
    public int setting1;
    public int setting2;
    public int setting3;
    public int setting4;
    public int setting5;
    public int setting6;
    public int setting7;
    public int setting8;
    public int setting9;
    public int setting10;
    public int setting11;
    public int setting12;
    public int setting13;
    public int setting14;
    public int setting15;
    public Pair setting16 = new Pair();
    public Pair setting17 = new Pair();
    public Pair setting18 = new Pair();
    public int setting19;
    public int setting20;
    public int setting21;
    public int setting22;
    public int setting23;
    public int[] setting24 = new int[4];
    public int setting25;
    public int setting26;
    public Pair setting27 = new Pair();
    public int[] setting28 = new int[4];
    public int setting29;
    public int setting30;

    /**
     * Finds setting{index} by name; an index with no field, such as 0 or 31, throws
     * IllegalStateException instead of a checked exception.
     */
    static Field field(int index) {
        try {
            return ReaderSettings.class.getField("setting" + index);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fields argument, not this.mask, chooses what is sent: for example, fields 0x21 sends
     * setting1 and then setting6, one int each.
     */
    void write(Command out, int fields) {
        out.put32(fields);
        try {
            for (int i = 1; i <= 30; i++) {
                if ((fields & (1 << (i - 1))) == 0) {
                    continue;
                }
                Object value = field(i).get(this);
                if (value instanceof Pair) {
                    out.put32(((Pair) value).first).put32(((Pair) value).second);
                } else if (value instanceof int[]) {
                    for (int item : (int[]) value) {
                        out.put32(item);
                    }
                } else {
                    // Reflection returns a plain int field boxed as an Integer.
                    out.put32((Integer) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fields whose mask bits are clear keep their defaults; a response that ends too early makes
     * getInt throw BufferUnderflowException.
     */
    static ReaderSettings read(ByteBuffer in) {
        ReaderSettings settings = new ReaderSettings();
        settings.mask = in.getInt();
        try {
            for (int i = 1; i <= 30; i++) {
                if ((settings.mask & (1 << (i - 1))) == 0) {
                    continue;
                }
                Object value = field(i).get(settings);
                if (value instanceof Pair) {
                    ((Pair) value).first = in.getInt();
                    ((Pair) value).second = in.getInt();
                } else if (value instanceof int[]) {
                    int[] items = (int[]) value;
                    for (int x = 0; x < items.length; x++) {
                        items[x] = in.getInt();
                    }
                } else {
                    // A boxed Integer is a copy, so the int has to be set through the field,
                    // whereas a Pair or an array is changed in place.
                    field(i).setInt(settings, in.getInt());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return settings;
    }
}

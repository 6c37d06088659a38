/*
 * Holds the mask that MaskEvent decodes from its response as one int.
 */
package com.norrelix.nurapi;

public class MaskEventData {
    public int mask;
}

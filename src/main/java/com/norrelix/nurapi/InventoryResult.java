package com.norrelix.nurapi;

public class InventoryResult {
    /** The number of tags found. */
    public int count;
}

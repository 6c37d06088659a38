package com.norrelix.nurapi;

import java.util.ArrayList;

/**
 * The EPCs of the tags that inventories found.
 */
public class TagBuffer extends ArrayList<byte[]> {
}

package com.norrelix.nurapi;

public class RectBounds {
}

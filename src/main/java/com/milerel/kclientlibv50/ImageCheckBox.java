package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;

/**
 * A check box that can show an image of its own for each state.
 */
public class ImageCheckBox extends CheckBox {
    public BitmapDrawable checkedImage;
    public BitmapDrawable uncheckedImage;
    public StateListDrawable stateDrawable;
    public int[] checkedState;
    public int[] uncheckedState;
    /** Width over height of each image. */
    public double checkedAspect = 1;
    public double uncheckedAspect = 1;
    public boolean standardStyle;

    public ImageCheckBox(Context context) {
        super(context);
    }
}

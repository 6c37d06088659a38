package com.milerel.kclientlibv50;

import android.content.Context;

/**
 * A check box drawn as a toggle button.
 */
public class ToggleButton extends android.widget.ToggleButton {
    public boolean standardStyle;

    public ToggleButton(Context context) {
        super(context);
    }
}

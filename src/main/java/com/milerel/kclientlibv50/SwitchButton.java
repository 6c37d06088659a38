package com.milerel.kclientlibv50;

import android.content.Context;
import android.widget.Switch;

/**
 * A check box drawn as a switch; it stands in a SwitchContainer.
 */
public class SwitchButton extends Switch {
    public SwitchButton(Context context) {
        super(context);
    }
}

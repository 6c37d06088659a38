package com.milerel.kclientlibv50;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * Holds a SwitchButton and gives the switch its background.
 */
@SuppressWarnings("deprecation")
public class SwitchContainer extends AbsoluteLayout {
    public boolean standardStyle;

    public SwitchContainer(Context context) {
        super(context);
    }
}

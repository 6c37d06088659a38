/*
 * Checks that BorderedFrameLayout paints only its edge and that turning touch off makes it consume
 * touches.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BorderedFrameLayoutTest {

    @Test
    public void borderedFrameLayoutDrawsItsBorderAndSwallowsTouches() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        BorderedFrameLayout frame = new BorderedFrameLayout(RuntimeEnvironment.getApplication());
        frame.drawBorder = true;
        parent.addView(frame, new FrameLayout.LayoutParams(20, 20));
        // Measured and laid out by hand at 20 by 20 pixels, since no window does it.
        parent.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 20, 20);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        parent.draw(new Canvas(bitmap));
        // Pixel (1, 10) lies on the left edge and must be painted over, while the centre (10, 10)
        // stays white, so the border is drawn and the interior left unpainted.
        assertNotEquals(Color.WHITE, bitmap.getPixel(1, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(10, 10));

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // With touch enabled, the frame returns false and leaves the event to others. With
        // touchEnabled false, it returns true and consumes the same down event.
        assertFalse(frame.onTouchEvent(down));
        frame.touchEnabled = false;
        assertTrue(frame.onTouchEvent(down));
    }
}

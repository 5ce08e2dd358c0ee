/*
 * Robolectric test of pinch zoom in TouchImageView. It builds synthetic two-finger gestures on a
 * view measured at 1000x1000 that holds a 500x250 bitmap. It then reads currentZoom and the scale
 * in drawMatrix to check that zoom stays between the fitted size and five times it.
 */
package com.caldeto.showimage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
    /**
     * Each event advances this by 20 ms, so every gesture moves forward in time and events stay
     * ordered across pinches.
     */
    private long time = 1000;

    /**
     * One pointer per x value, with ids 0, 1 and so on in order, all at y=500, so the span between
     * fingers is just the difference of the x values.
     */
    private MotionEvent event(int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        time += 20;
        return MotionEvent.obtain(1000, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a horizontal line around x=500, their distance going from one span to another. */
    private void pinch(View v, float from, float to) {
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 500 - from / 2));
        // Pointer index 1 shifted into the action marks the second finger as the one going down.
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - from / 2, 500 + from / 2));
        for (int step = 1; step <= 10; step++) {
            // The span moves in ten equal steps; from 800 to 200 it goes 740, 680 and so on down
            // to 200.
            float span = from + (to - from) * step / 10;
            v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 500 - span / 2, 500 + span / 2));
        }
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - to / 2, 500 + to / 2));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 500 - to / 2));
    }

    private static float scale(TouchImageView v) {
        float[] m = new float[9];
        v.drawMatrix.getValues(m);
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void pinchZoomStaysBetweenTheFittedSizeAndFiveTimesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchImageView v = new TouchImageView(activity, null);
        new FrameLayout(activity).addView(v);
        v.setImageBitmap(Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888));
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        v.measure(exactly, exactly);
        // Fitting 500x250 into 1000x1000 takes min(1000/500, 1000/250) = 2, so the fitted scale is
        // 2.
        assertEquals(2f, scale(v), 1e-3f);

        pinch(v, 800, 200);
        // Pinching in from the fitted size clamps zoom at 1, so the matrix stays at the fitted
        // scale of 2.
        assertEquals(1f, v.currentZoom, 0f);
        assertEquals(2f, scale(v), 1e-3f);

        // One pinch from 200 to 900 would enlarge 4.5 times; two in a row pass the limit, so zoom
        // clamps at 5 and the scale becomes 5 x 2 = 10.
        pinch(v, 200, 900);
        pinch(v, 200, 900);
        assertEquals(5f, v.currentZoom, 0f);
        assertEquals(10f, scale(v), 1e-3f);
    }
}

/*
 * Forces an image view's width to equal its measured height, making the view square.
 */
package com.caldeto.showimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    private AlphaAnimation animation = null;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = getMeasuredHeight();
        // For example, a 300x200 result from the parent's measure becomes 200x200.
        setMeasuredDimension(height, height);
    }
}

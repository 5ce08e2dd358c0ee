/*
 * Image view that supports pinch zoom, drag panning and a double-tap reset by driving its image
 * matrix directly. onMeasure and the reset paths fit the drawable centered in the view and record
 * the fitted content size at zoom 1; currentZoom then multiplies that size. Each touch goes to the
 * tap and scale detectors first, then the listener's own switch handles dragging, and
 * fixTranslation clamps the translation after moves, scales and double taps. The view asks its
 * parent not to intercept while a drag may be needed, and releases the gesture when the image
 * cannot scroll horizontally or is not zoomed, so an enclosing pager can swipe.
 */
package com.caldeto.showimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

@SuppressLint("ClickableViewAccessibility") 
public class TouchImageView extends ImageView {

    Context context;
    Matrix drawMatrix;
    float[] matrixValues;
    
    private GestureDetector gestureDetector;

    /**
     * 0 is idle, 1 is dragging after a down, and 2 is scaling once the scale detector begins;
     * moves pan only in mode 1.
     */
    int touchMode = 0;
    PointF lastTouchPoint = new PointF();
    PointF startTouchPoint = new PointF();
    
    /**
     * Size of the fitted image at zoom 1, in view pixels; it is multiplied by currentZoom for
     * clamping.
     */
    protected float contentWidth;
    protected float contentHeight;
    
    int viewWidth, viewHeight; 
    int prevViewWidth, prevViewHeight;
    /**
     * currentZoom is relative to the fitted size, so 1 means fit, and onScale keeps it between
     * minZoom and maxZoom.
     */
    float minZoom = 1.0f, maxZoom = 5.0f;
    float currentZoom = 1.0f; 
 
    ScaleGestureDetector scaleDetector; 
    private AlphaAnimation fadeAnimation= null;

    /**
     * Hands the gesture back so the parent may take it, for example for a pager swipe.
     */
    private void allowParentTouch() {
        this.getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void disallowParentIntercept() {
        this.getParent().requestDisallowInterceptTouchEvent(true);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Drawable drawable = getDrawable();
                // There is nothing to fit without a drawable or with a zero intrinsic size, but
                // the tap is still consumed.
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return true;
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight(); 

                float imageWidth2 = bmWidth;
                float viewWidth2 = viewWidth;
                float imageHeight2 = bmHeight;
                float viewHeight2 = viewHeight;

                float scaleX = viewWidth2 / imageWidth2;
                float scaleY = viewHeight2 / imageHeight2;

                // Fit-center: the smaller ratio keeps the whole image visible. For example, a
                // 1080x1920 view and a 4000x3000 image give ratios of 0.27 and 0.64, so 0.27 is
                // used and the image is drawn at 1080x810.
                float scale = Math.min(scaleX, scaleY);
                drawMatrix.setScale(scale, scale);

                // Center the image
                float redundantYSpace = viewHeight2 - (scale * imageHeight2);
                float redundantXSpace = viewWidth2 - (scale * imageWidth2);
                // The leftover space is split evenly; in the example, (1920 - 810) / 2 = 555 px
                // goes above and below and 0 at the sides.
                redundantYSpace /= (float) 2;
                redundantXSpace /= (float) 2;

                drawMatrix.postTranslate(redundantXSpace, redundantYSpace);

                // Recomputes the fitted size, 1080x810 in the example, which every clamp uses.
                contentWidth = viewWidth - (2 * redundantXSpace);
                contentHeight = viewHeight - (2 * redundantYSpace);
                setImageMatrix(drawMatrix);

                // Set zoom to 1
                currentZoom = 1;

                // Keep the image inside the view bounds
                fixTranslation();
                // onTouch does not use the detector's result and always returns true.
                return super.onDoubleTap(e);
            }

        });
        drawMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(drawMatrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event first, so a scale begin can set touchMode to 2
                // before the switch runs.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                PointF currentTouchPoint = new PointF(event.getX(), event.getY());
                int eventAction = event.getAction();
                switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchPoint.set(currentTouchPoint);
                    startTouchPoint.set(lastTouchPoint);
                    touchMode = 1;
                    // Claims the gesture at once; ACTION_MOVE decides later whether to hand it
                    // back.
                    disallowParentIntercept();
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    allowParentTouch();
                    // At fit zoom the matrix is rebuilt to the centered fit, which undoes any
                    // translation left over from zooming out.
                    if (currentZoom == 1) {
                        Drawable drawable = getDrawable();
                        if (!(drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)) {
                            int bmWidth = drawable.getIntrinsicWidth();
                            int bmHeight = drawable.getIntrinsicHeight();

                            float imageWidth3 = bmWidth;
                            float viewWidth3 = viewWidth;
                            float imageHeight3 = bmHeight;
                            float viewHeight3 = viewHeight;

                            float scaleX = viewWidth3 / imageWidth3;
                            float scaleY = viewHeight3 / imageHeight3;

                            float scale = Math.min(scaleX, scaleY);
                            drawMatrix.setScale(scale, scale);

                            float redundantYSpace = (float) viewHeight - (scale * imageHeight3);
                            float redundantXSpace = (float) viewWidth - (scale * imageWidth3);

                            redundantYSpace /= (float) 2;
                            redundantXSpace /= (float) 2;

                            drawMatrix.postTranslate(redundantXSpace, redundantYSpace);

                            contentWidth = viewWidth - (2 * redundantXSpace);
                            contentHeight = viewHeight - (2 * redundantYSpace);
                        }
                    }
                    // No touch is occurring, so no fixing should be required..!
                    break;
                // Lifting one finger ends drag mode, so the remaining finger does not pan until a
                // new down.
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        float dx = currentTouchPoint.x - lastTouchPoint.x;
                        float dy = currentTouchPoint.y - lastTouchPoint.y;
                        // An axis whose zoomed content fits inside the view gets no drag movement.
                        float fixTransX = dragDeltaIfScrollable(dx, viewWidth, contentWidth * currentZoom);
                        float fixTransY = dragDeltaIfScrollable(dy, viewHeight, contentHeight * currentZoom);
                        // With no horizontal scroll, or at fit zoom, the parent may take the
                        // gesture, for example to change pages.
                        if (fixTransX == 0 || currentZoom <= 1) {
                            allowParentTouch();
                        } else {
                            disallowParentIntercept();
                        }
                        drawMatrix.postTranslate(fixTransX, fixTransY);
                        fixTranslation();
                        // Each delta is measured from the previous move, not from the start point.
                        lastTouchPoint.set(currentTouchPoint.x, currentTouchPoint.y);
                    }
                    break;
                }

                // Applied after every event so that changes from the detectors and from dragging
                // become visible.
                setImageMatrix(drawMatrix);
                invalidate();
                return true;
            }

        });
    }

    /**
     * Shifts the matrix so the zoomed content's translation falls within the range
     * computeFixTranslation allows on each axis.
     */
    void fixTranslation() {
        drawMatrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = computeFixTranslation(transX, viewWidth, contentWidth * currentZoom);
        float fixTransY = computeFixTranslation(transY, viewHeight, contentHeight * currentZoom);
        if (fixTransX != 0 || fixTransY != 0)
            drawMatrix.postTranslate(fixTransX, fixTransY);
    }

    float dragDeltaIfScrollable(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Returns the shift that brings trans into the allowed range. Content no larger than the view
     * may sit anywhere inside it, in [0, view - content]; larger content must cover the view, in
     * [view - content, 0]. Example: with a view of 1080 and content of 2160 the range is [-1080,
     * 0], so trans 50 returns -50 and trans -1200 returns 120.
     */
    float computeFixTranslation(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    /**
     * Restarts the alpha fade from 0 to 1 over 400 ms; fill-after keeps the view opaque once the
     * fade ends.
     */
    public void startFadeAnimation() {
        if (fadeAnimation != null) {
            fadeAnimation.reset();
            fadeAnimation = null;
        }
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(400);
        fadeAnimation.setFillAfter(true);
        this.startAnimation(fadeAnimation);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Zoom is clamped to [minZoom, maxZoom], and the factor is recomputed so the matrix
            // lands exactly on the limit. For example, 4.5 times 1.2 would give 5.4, so zoom
            // becomes 5 and the factor becomes 5 / 4.5, about 1.11.
            float mScaleFactor = detector.getScaleFactor();
            float previousZoom = currentZoom; 
            currentZoom *= mScaleFactor;
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                mScaleFactor = maxZoom / previousZoom;
            } else if (currentZoom < minZoom) { 
                currentZoom = minZoom;
                mScaleFactor = minZoom / previousZoom;
            }
            // While the content fits along either axis, scaling pivots on the view center so the
            // image stays centered; otherwise it follows the fingers' focus point.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {
                drawMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                drawMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            fixTranslation();
            return true;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses only the size part of each spec, ignoring its mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Refits only when both sides are nonzero; until a drawable is set there is nothing to
        // fit.
        if (!(prevViewHeight == viewWidth && prevViewHeight == viewHeight) && viewWidth != 0 && viewHeight != 0) {
            prevViewHeight = viewHeight;
            prevViewWidth = viewWidth; 
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                return;
            }
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight(); 
            float imageWidth2 = bmWidth;
            float imageHeight2 = bmHeight;
            float viewWidth2 = viewWidth;
            float viewHeight2 = viewHeight;

            float scaleX = viewWidth2 / imageWidth2;
            float scaleY = viewHeight2 / imageHeight2;

            float scale = Math.min(scaleX, scaleY);
            drawMatrix.setScale(scale, scale);

            float redundantYSpace = (float) viewHeight - (scale * imageHeight2);
            float redundantXSpace = (float) viewWidth - (scale * imageWidth2);

            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            drawMatrix.postTranslate(redundantXSpace, redundantYSpace);

            contentWidth = viewWidth - (2 * redundantXSpace);
            contentHeight = viewHeight - (2 * redundantYSpace);

            setImageMatrix(drawMatrix);
            // A new fit resets zoom to 1, which the drag and scale clamps rely on.
            currentZoom = 1;

            fixTranslation();

        }

    }

    /**
     * Changes the upper bound used by onScale; the current zoom is not adjusted.
     */
    public void setMaxZoom(float x) {
        maxZoom = x;
    }
}

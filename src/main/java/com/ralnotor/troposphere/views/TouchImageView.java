/*
 * Draws the drawable through a single matrix. fitToView resets the matrix to a centred whole-image
 * fit whenever the drawable or the view size changes, and gestures then scale or translate it in
 * place. Each touch goes to the pinch detector and then to the tap and scroll detector. Every
 * change ends in keepInView, which recentres or clamps the image and applies the matrix. The zoom
 * field tracks the scale relative to that fit.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the page, whole and centred. A double tap zooms in at the tap or back out,
 * two fingers pinch-zoom, one finger pans a zoomed image; a single tap is a click.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report taps, double
                // taps and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At the fit the factor is 2.5, centred on the tap. Once zoomed it is 1/zoom,
                // which returns to the fit: at zoom 2.5 the factor is 0.4.
                zoomBy(zoom > 1f ? 1f / zoom : 2.5f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                matrix.postTranslate(-dx, -dy);
                keepInView();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /** A zoomed image that can pan further keeps a swipe for itself instead of the pager. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f || getDrawable() == null) return false;
        RectF r = bounds();
        return direction < 0 ? r.left < 0 : r.right > getWidth();
    }

    private void fitToView() {
        Drawable d = getDrawable();
        // Before layout the width is 0, and a drawable without an intrinsic size gives no
        // rectangle to fit, so the matrix is left unchanged.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        if (getDrawable() == null) return;
        // Clamps the factor so that zoom times factor stays within 1..MAX_ZOOM. At zoom 3, a pinch
        // of 2 becomes 4/3, giving zoom 4.
        factor = Math.max(1f / zoom, Math.min(factor, MAX_ZOOM / zoom));
        zoom *= factor;
        matrix.postScale(factor, factor, x, y);
        keepInView();
    }

    /** Centres the image along a side it does not fill, and keeps its edges out of view otherwise. */
    private void keepInView() {
        if (getDrawable() == null) return;
        RectF r = bounds();
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // Shorter than the view: centre it. For example, start 10, end 50 and size 100 give a
        // shift of 20, placing the image at 30..70.
        if (end - start <= size) return (size - start - end) / 2;
        // Longer than the view: close a gap at the start edge first, otherwise at the end edge.
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }

    private RectF bounds() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }
}

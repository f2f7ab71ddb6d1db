/*
 * Image view that scales its drawable uniformly so it covers the padded content area from the
 * top-left corner, cutting off any overflow on the right or bottom. Every constructor switches to
 * the matrix scale type, and the scale is recomputed when the frame is set and after each layout
 * pass.
 */
package com.peldabex.commonui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        setupScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupScaleType();
    }

    private void setupScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {

        // Without a drawable there are no intrinsic sizes to scale, so the frame is set unchanged.
        if (getDrawable() == null) {
            return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
        }

        Matrix matrix = getImageMatrix();

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        float scaleFactor;

        // Cross-multiplied aspect test: a relatively wider drawable is scaled to fill the height,
        // otherwise the width. For a 200x100 view and a 400x400 drawable, 40000 is not above
        // 80000, so the factor is 200/400 = 0.5, giving a 200x200 image whose lower half is cut
        // off.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scaleFactor = (float) viewHeight / (float) drawableHeight;
        } else {
            scaleFactor = (float) viewWidth / (float) drawableWidth;
        }

        // Only a scale is set, with no translation, which keeps the image's top edge at the view's
        // top.
        matrix.setScale(scaleFactor, scaleFactor);

        setImageMatrix(matrix);
        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout, when getWidth and getHeight report the laid-out size.
        updateMatrix();
    }

    private void updateMatrix() {
        if (getDrawable() != null) {

            Matrix matrix = getImageMatrix();

            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            int drawableWidth = getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable().getIntrinsicHeight();

            float scaleFactor;

            if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                scaleFactor = (float) viewHeight / (float) drawableHeight;
            } else {
                scaleFactor = (float) viewWidth / (float) drawableWidth;
            }

            matrix.setScale(scaleFactor, scaleFactor);

            setImageMatrix(matrix);
        }
    }
}

package com.ralrilia.ralrilia.us.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scales its image to fill the view and crops it so that the focus point, given from 0 to 1 on
 * each axis, stays in view, as near the centre as the image allows.
 */
public class FocusPointImageView extends AppCompatImageView {

    private float mFocusX = 0.5f, mFocusY = 0.5f;

    public FocusPointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setFocusPoint(float x, float y) {
        mFocusX = x;
        mFocusY = y;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth(), viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth(), imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        float dx = offset(viewWidth, imageWidth * scale, mFocusX);
        float dy = offset(viewHeight, imageHeight * scale, mFocusY);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * The shift that puts the focus at the middle of the view, held so the image still covers it.
     */
    static float offset(int viewSize, float scaledSize, float focus) {
        float shift = viewSize / 2f - focus * scaledSize;
        return Math.max(viewSize - scaledSize, Math.min(0, shift));
    }
}

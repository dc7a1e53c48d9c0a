/*
 * Keeps the arc progress drawing in a box tied to the view's width: measuring reuses the width for
 * the height, then recomputes the inherited arc rectangle and arcBottomHeight from that width.
 */
package com.dratetro.telekom.android.smartconnector.components;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class MyArcProgress extends ArcProgress {

    public MyArcProgress(Context context) {
        this(context, null, 0);
    }

    public MyArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyArcProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions take the width measure spec, so the height follows the width and the
        // height spec is ignored.
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        RectF arcRect = rectF;
        // Insets the box by half the stroke on every side so the whole stroke stays inside the
        // view; with width 200 and stroke 10 the box runs from 5 to 195.
        arcRect.set(getStrokeWidth() / 2.0f, getStrokeWidth() / 2.0f, width - getStrokeWidth() / 2.0f,
                View.MeasureSpec.getSize(widthMeasureSpec) - getStrokeWidth() / 2.0f);
        // Vertical depth of the arc's open gap: for arcAngle 288 the half gap is 36 degrees and
        // cos 36 ≈ 0.809, so width 200 gives 100 × 0.191 ≈ 19.1.
        arcBottomHeight = (width / 2.0f) * (float) (1.0 - Math.cos(((360.0f - getArcAngle()) / 2f) / 180.0f * Math.PI));
    }
}

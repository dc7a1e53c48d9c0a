// Stand-in for circleprogress' ArcProgress (com.github.lzyzsd:circleprogress), which is not served.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * An open arc that fills from its start in proportion to progress/max, with the value and a
 * suffix in the middle and a caption at the bottom.
 */
public class ArcProgress extends View {
    protected final RectF rectF = new RectF();
    protected float strokeWidth;
    protected float arcAngle = 360 * 0.8f;
    protected float arcBottomHeight;
    private float progress;
    private int max = 100;
    private int progressFloating;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.rgb(72, 106, 176);
    private int textColor = Color.WHITE;
    private String suffixText = "%";
    private String bottomText;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = 4 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgressFloating(int decimals) {
        this.progressFloating = decimals;
        invalidate();
    }

    public int getFinishedStrokeColor() {
        return finishedStrokeColor;
    }

    public void setFinishedStrokeColor(int color) {
        this.finishedStrokeColor = color;
        invalidate();
    }

    public int getUnfinishedStrokeColor() {
        return unfinishedStrokeColor;
    }

    public void setUnfinishedStrokeColor(int color) {
        this.unfinishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getArcAngle() {
        return arcAngle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        rectF.set(strokeWidth / 2f, strokeWidth / 2f, width - strokeWidth / 2f,
                MeasureSpec.getSize(heightMeasureSpec) - strokeWidth / 2f);
        arcBottomHeight = width / 2f * (float) (1 - Math.cos((360 - arcAngle) / 2f / 180 * Math.PI));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float startAngle = 270 - arcAngle / 2f;
        float finishedSweep = progress / (float) max * arcAngle;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(unfinishedStrokeColor);
        canvas.drawArc(rectF, startAngle, arcAngle, false, paint);
        paint.setColor(finishedStrokeColor);
        canvas.drawArc(rectF, startAngle, finishedSweep, false, paint);

        String text = String.format(Locale.getDefault(), "%." + progressFloating + "f", progress)
                + (suffixText == null ? "" : suffixText);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getHeight() / 6f);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
        if (bottomText != null) {
            textPaint.setTextSize(getHeight() / 10f);
            canvas.drawText(bottomText, getWidth() / 2f, getHeight() - arcBottomHeight / 2f, textPaint);
        }
    }
}

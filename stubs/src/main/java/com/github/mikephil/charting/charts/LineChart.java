// Stand-in for MPAndroidChart's LineChart, which is not served. It draws each series as a line
// (and its fill) scaled to the data's range, with the optional axes and grid.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final XAxis xAxis = new XAxis();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        fill.setStyle(Paint.Style.FILL);
        grid.setColor(Color.LTGRAY);
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
        if (data != null)
            data.calcMinMax();
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        if (data != null)
            data.calcMinMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (axisLeft.isDrawGridLinesEnabled())
            for (int i = 1; i < 4; i++)
                canvas.drawLine(0, h * i / 4f, w, h * i / 4f, grid);
        if (xAxis.isDrawAxisLineEnabled())
            canvas.drawLine(0, h - 1, w, h - 1, grid);
        if (data == null)
            return;
        float max = Math.max(data.getYMax(), 0f), min = Math.min(data.getYMin(), 0f);
        float range = max > min ? max - min : 1f;
        int points = 1;
        for (ILineDataSet set : data.getDataSets())
            points = Math.max(points, set.getEntryCount());
        float dx = points > 1 ? w / (float) (points - 1) : w;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0)
                continue;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX() * dx;
                float y = h - (set.getEntryForIndex(i).getY() - min) / range * h;
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled()) {
                Path area = new Path(path);
                area.lineTo((set.getEntryCount() - 1) * dx, h);
                area.lineTo(0, h);
                area.close();
                fill.setColor(set.getFillColor());
                fill.setAlpha(85);
                canvas.drawPath(area, fill);
            }
            line.setColor(set.getColor());
            canvas.drawPath(path, line);
        }
    }
}

/*
 * Stand-in for the GraphView 3.x library (com.jjoe64.graphview), which no registry serves in that
 * version: a plain View that draws each added series as a line scaled to fit the view. Only the
 * members that UeControl calls are here.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

    /**
     * One point of a series.
     */
    public static class GraphViewData {
        final double valueX;
        final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, String title) {
        super(context);
        setContentDescription(title);
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        s.addGraphView(this);
        series.add(s);
        invalidate();
    }

    public void setShowVerticalLabels(boolean show) {
        // no labels are drawn by this stand-in
    }

    public void setShowHorizontalLabels(boolean show) {
        // no labels are drawn by this stand-in
    }

    public void setDisableTouch(boolean disable) {
        // this stand-in does not react to touch
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (style.getGridStyle() == GraphViewStyle.GridStyle.BOTH) {
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1);
            for (int i = 0; i <= 4; i++) {
                canvas.drawLine(0, height * i / 4, width, height * i / 4, paint);
                canvas.drawLine(width * i / 4, 0, width * i / 4, height, paint);
            }
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                minX = Math.min(minX, d.valueX);
                maxX = Math.max(maxX, d.valueX);
                maxY = Math.max(maxY, d.valueY);
            }
        }
        double spanX = maxX > minX ? maxX - minX : 1;
        double spanY = maxY > 0 ? maxY : 1;
        for (GraphViewSeries s : series) {
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            for (int i = 1; i < s.values.size(); i++) {
                GraphViewData a = s.values.get(i - 1);
                GraphViewData b = s.values.get(i);
                canvas.drawLine((float) ((a.valueX - minX) / spanX * width), (float) (height - a.valueY / spanY * height),
                        (float) ((b.valueX - minX) / spanX * width), (float) (height - b.valueY / spanY * height), paint);
            }
        }
    }
}

/*
 * Stand-in for GraphView 3.x's GraphViewSeries (see GraphView.java): the points of one line and
 * its colour and thickness; a change redraws the graphs that show it.
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        final int color;
        final int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final GraphViewSeriesStyle style;
    final List<GraphView.GraphViewData> values = new ArrayList<GraphView.GraphViewData>();
    private final List<GraphView> graphViews = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.style = style;
        this.values.addAll(Arrays.asList(values));
    }

    void addGraphView(GraphView graphView) {
        graphViews.add(graphView);
    }

    /**
     * Adds a point at the end; the oldest points are dropped beyond maxDataCount.
     */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) {
            values.remove(0);
        }
        redraw();
    }

    public void resetData(GraphView.GraphViewData[] newValues) {
        values.clear();
        values.addAll(Arrays.asList(newValues));
        redraw();
    }

    private void redraw() {
        for (GraphView graphView : graphViews) {
            graphView.postInvalidate();
        }
    }
}

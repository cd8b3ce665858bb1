package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: reads the y values of a series of a graph.
 */
public class GraphPoints {
    public static List<Double> values(GraphView graph, int series) {
        List<Double> values = new ArrayList<Double>();
        for (GraphView.GraphViewData data : graph.series.get(series).values) {
            values.add(data.valueY);
        }
        return values;
    }
}

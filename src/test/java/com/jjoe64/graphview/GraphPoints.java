package com.jjoe64.graphview;

/**
 * Test helper: reads how many points a series of a graph holds.
 */
public class GraphPoints {
    public static int count(GraphView graph, int series) {
        return graph.series.get(series).values.size();
    }
}

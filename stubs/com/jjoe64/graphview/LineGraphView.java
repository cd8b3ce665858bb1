/*
 * Stand-in for GraphView 3.x's LineGraphView (see GraphView.java): the series are drawn as lines.
 */
package com.jjoe64.graphview;

import android.content.Context;

public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }
}

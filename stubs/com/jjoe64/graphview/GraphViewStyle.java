/*
 * Stand-in for GraphView 3.x's GraphViewStyle (see GraphView.java): only the grid style is kept.
 */
package com.jjoe64.graphview;

public class GraphViewStyle {

    public enum GridStyle {
        BOTH
    }

    private GridStyle gridStyle;

    public GridStyle getGridStyle() {
        return gridStyle;
    }

    public void setGridStyle(GridStyle gridStyle) {
        this.gridStyle = gridStyle;
    }
}

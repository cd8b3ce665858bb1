/*
 * Shows the live download and upload throughput as text, together with the RAT and a scrolling
 * two-line graph. onCreateView builds the views. The listener from getThroughputListener writes
 * each update into them and adds one graph point per update at an increasing x, so it must only be
 * used once the view exists. The number of points kept comes from the throughput_average_freq
 * preference, so that the graph covers about GRAPH_SECONDS. updateGraphLength must be called again
 * when that preference changes, and reset clears everything for a new run.
 */
package com.ericsson.uecontrol.gui.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.core.util.CSVWriter;
import com.ericsson.uecontrol.core.util.StringUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

/**
 * Shows the current download and upload throughput, the RAT and a graph of the recent throughput.
 */
public class StatusFragment extends Fragment {
    // length of graph to show (seconds)
    private static final int GRAPH_SECONDS = 60;

    private TextView downSpeed;
    private TextView upSpeed;
    private TextView ratType;
    private GraphViewSeries downSeries;
    private GraphViewSeries upSeries;
    /**
     * Most points each series keeps; appendData drops older ones beyond it.
     */
    private int graphLength;
    /**
     * X value of the next point; it counts updates, not seconds.
     */
    private int graphX = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        downSpeed = (TextView) view.findViewById(R.id.down_speed);
        upSpeed = (TextView) view.findViewById(R.id.up_speed);
        ratType = (TextView) view.findViewById(R.id.rat_type);

        downSeries = new GraphViewSeries("Download Throughput",
                new GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, 3), new GraphView.GraphViewData[0]);
        upSeries = new GraphViewSeries("Upload Throughput",
                new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), new GraphView.GraphViewData[0]);
        LineGraphView graphView = new LineGraphView(getActivity(), "StatusView");
        graphView.addSeries(downSeries);
        graphView.addSeries(upSeries);
        graphView.setShowVerticalLabels(false);
        graphView.setShowHorizontalLabels(false);
        // The graph is for display only, so scrolling and zooming by touch are turned off.
        graphView.setDisableTouch(true);
        ((LinearLayout) view.findViewById(R.id.graph)).addView(graphView);

        // Sets graphLength before the first update, since appendData uses it as its limit.
        updateGraphLength();
        return view;
    }

    /**
     * @return a listener that shows each throughput update; it is called on the UI thread
     */
    public UeControlExecutor.ThroughputListener getThroughputListener() {
        return new UeControlExecutor.ThroughputListener() {
            @Override
            public void throughputUpdate(double downloadSpeed, double uploadSpeed) {
                downSpeed.setText(StringUtil.getBitThroughputString(downloadSpeed));
                upSpeed.setText(StringUtil.getBitThroughputString(uploadSpeed));
                ratType.setText(CSVWriter.getRat());
                // true scrolls to the newest point, and graphLength caps how many are kept, e.g.
                // 120 at 2 updates per second.
                downSeries.appendData(new GraphView.GraphViewData(graphX, downloadSpeed), true, graphLength);
                upSeries.appendData(new GraphView.GraphViewData(graphX, uploadSpeed), true, graphLength);
                graphX++;
            }
        };
    }

    /**
     * Clears the shown throughput, RAT and graph.
     */
    public void reset() {
        downSpeed.setText("");
        upSpeed.setText("");
        ratType.setText("");
        // Restarting x together with emptying the series makes the next run begin at the left edge
        // of the graph.
        graphX = 0;
        downSeries.resetData(new GraphView.GraphViewData[0]);
        upSeries.resetData(new GraphView.GraphViewData[0]);
    }

    /**
     * The graph keeps GRAPH_SECONDS of updates at the configured update frequency.
     */
    public void updateGraphLength() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string; a value that is not a number throws
        // NumberFormatException here.
        float frequency = Float.parseFloat(prefs.getString("throughput_average_freq", "2.0"));
        // e.g. 60 seconds at 2.0 updates per second gives 120 points, and at 0.5 gives 30; the
        // cast truncates any fraction.
        graphLength = (int) (GRAPH_SECONDS * frequency);
    }
}

/*
 * Lists every .csv file in the configured log directory, newest name first, with a small line
 * graph of download and upload throughput in each row. onCreate gathers the files and shows a
 * warning when logging is switched off. The adapter fills each row later by posting a job to a
 * handler on the UI thread; the job reads up to GRAPH_LENGTH entries with CSVReader and builds the
 * graph. A tag on each row's graph container ties the job to the file the row shows, because rows
 * are reused while scrolling.
 */
package com.ericsson.uecontrol.gui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.util.CSVReader;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class HistoryActivity extends ListActivity {

    private static final Logger log = Logger.getLogger(HistoryActivity.class);

    // length of graph to show (number of data points)
    private static final int GRAPH_LENGTH = 60;

    private Handler handler;

    /**
     * Get a list of all .csv files and show a simple graph for each of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created on the UI thread during onCreate, so every job the adapter posts
        // runs on that thread and can touch views.
        handler = new Handler();

        setContentView(R.layout.activity_history);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        TextView warning = (TextView) findViewById(R.id.warning);

        // The preference defaults to false, so the warning shows until logging is turned on.
        if (prefs.getBoolean("logging", false) == false) {
            warning.setVisibility(LinearLayout.VISIBLE);
        } else {
            warning.setVisibility(LinearLayout.GONE);
        }

        // Find all .csv files in logging directory
        String strPath = prefs.getString("logging_path", MainActivity.DEFAULT_LOG_PATH);
        File logPath = new File(strPath);

        List<File> fileList = new ArrayList<File>();
        // listFiles returns null when the directory does not exist or cannot be read, which leaves
        // the list empty.
        File[] files = logPath.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".csv")) {
                    fileList.add(file);
                }
            }
        }

        // Files compare by path. Because log names embed the start time as yyyy-MM-dd_HH-mm-ss,
        // reverse order puts the newest log first.
        Collections.sort(fileList, Collections.reverseOrder());

        HistoryListAdapter adapter = new HistoryListAdapter(HistoryActivity.this, fileList);
        ListView listView = (ListView) findViewById(android.R.id.list);

        listView.setAdapter(adapter);
    }

    public class HistoryListAdapter extends ArrayAdapter<File> {
        private static final int VIEW_RESOURCE = R.layout.list_history_item;

        public HistoryListAdapter(Activity context, List<File> objects) {
            super(context, VIEW_RESOURCE, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(VIEW_RESOURCE, parent, false);
            }

            final File csvFile = super.getItem(position);
            TextView fileNameView = (TextView) view.findViewById(R.id.file_name);
            fileNameView.setText(csvFile.getName());

            final LinearLayout graphLayout = (LinearLayout) view.findViewById(R.id.graph);
            final ProgressBar active = (ProgressBar) view.findViewById(R.id.active);
            final ImageView warning = (ImageView) view.findViewById(R.id.warning);

            // Any graph left from the file this reused row showed before is cleared. The spinner
            // is then shown and the warning hidden until the posted job finishes.
            graphLayout.removeAllViews();
            // The tag tells a job posted below which file the row shows when the job runs.
            graphLayout.setTag(csvFile);
            active.setVisibility(View.VISIBLE);
            warning.setVisibility(View.INVISIBLE);

            // With a zero delay the job is still queued, so getView returns at once with a
            // spinner. The graph itself is then built on the UI thread.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The row was reused for another file before this job ran; that file's job
                    // fills it.
                    if (graphLayout.getTag() != csvFile) {
                        return;
                    }
                    try {
                        CSVReader reader = new CSVReader(csvFile);
                        // The reader is capped at GRAPH_LENGTH (60) entries so each preview stays
                        // small.
                        reader.maxNoOfEntries(GRAPH_LENGTH);
                        try {
                            // A read failure is only traced, and the graph is built from whatever
                            // the reader holds, which may be nothing.
                            reader.read();
                        } catch (IOException e) {
                            log.trace(null, e);
                        }

                        GraphView.GraphViewData[] downThrp = new GraphView.GraphViewData[reader.getDownThroughput().size()];
                        GraphView.GraphViewData[] upThrp = new GraphView.GraphViewData[reader.getUpThroughput().size()];

                        // Each point's x value is its entry index, so 60 entries span x from 0 to
                        // 59 in both series.
                        for (int i = 0; i < reader.getDownThroughput().size(); ++i) {
                            downThrp[i] = new GraphView.GraphViewData(i, reader.getDownThroughput().get(i));
                            upThrp[i] = new GraphView.GraphViewData(i, reader.getUpThroughput().get(i));
                        }

                        LineGraphView graphView = new LineGraphView(HistoryListAdapter.this.getContext(), "HistoryView");

                        graphView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                        GraphViewStyle gvs = graphView.getGraphViewStyle();
                        gvs.setGridStyle(GraphViewStyle.GridStyle.BOTH);
                        graphView.addSeries(new GraphViewSeries("Download Throughput",
                                new GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, 3), downThrp));
                        graphView.addSeries(new GraphViewSeries("Upload Throughput",
                                new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), upThrp));
                        // Labels are hidden and touch is disabled, leaving the preview as two
                        // lines over a grid.
                        graphView.setShowVerticalLabels(false);
                        graphView.setShowHorizontalLabels(false);
                        graphView.setDisableTouch(true);

                        graphLayout.addView(graphView);
                    } catch (RuntimeException re) {
                        warning.setVisibility(View.VISIBLE);
                        log.trace(null, re);
                    } finally {
                        // The spinner is hidden on success and on failure. A job that returned
                        // early because of a stale tag leaves the spinner to the row's current
                        // job.
                        active.setVisibility(View.INVISIBLE);
                    }
                }
            }, 0);
            return view;
        }
    }
}

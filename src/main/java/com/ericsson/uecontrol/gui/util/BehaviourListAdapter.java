/*
 * Shows each UeBehaviour as a list row with its name, its string form and its last execution time,
 * plus a drag handle while the list is editable. Each bind hands the behaviour a listener that
 * updates that row's indicators as execution starts, progresses, stops, ends or fails. The row's
 * tag links a view to the behaviour it shows, so the listener and the reset on rebind both depend
 * on it.
 */
package com.ericsson.uecontrol.gui.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.StringUtil;

import java.util.List;

public class BehaviourListAdapter extends StableArrayAdapter<UeBehaviour> {

    /**
     * The same layout is given to the superclass and inflated here for new rows.
     */
    private static final int VIEW_RESOURCE = R.layout.list_behaviour_item;
    private LayoutInflater inflater = null;
    /**
     * Read only in getView, so a change shows when rows are next bound.
     */
    private boolean editable = false;

    public BehaviourListAdapter(Activity context, List<UeBehaviour> behaviours) {
        super(context, VIEW_RESOURCE, behaviours);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // A new row is inflated only when the list passes no view to reuse.
            itemView = inflater.inflate(VIEW_RESOURCE, null);
        }

        ImageView draggable = (ImageView) itemView.findViewById(R.id.draggable);
        TextView name = (TextView) itemView.findViewById(R.id.title);
        TextView description = (TextView) itemView.findViewById(R.id.description);
        final ImageView warning = (ImageView) itemView.findViewById(R.id.warning);
        final ProgressBar active = (ProgressBar) itemView.findViewById(R.id.active);
        final ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
        final TextView time = (TextView) itemView.findViewById(R.id.time);

        final UeBehaviour behaviour = super.getItem(position);
        // A recycled row that showed another item is put back to its inflated state; the tag
        // tells which item the row shows now.
        if (itemView.getTag() != behaviour) {
            itemView.setTag(behaviour);
            itemView.setAlpha(1.0f);
            warning.setVisibility(View.INVISIBLE);
            active.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }

        name.setText(behaviour.getName());
        // String concatenation uses the behaviour's toString as the description.
        description.setText(behaviour + "");
        time.setText(StringUtil.getTimeString(behaviour.getExecTime()));

        // A running behaviour's time is left as it is; executionStarted hides it and
        // executionEnded shows it again.
        if (!behaviour.isRunning()) {
            time.setVisibility(View.VISIBLE);
        }
        draggable.setVisibility(editable ? View.VISIBLE : View.GONE);

        final View itemViewHack = itemView;
        // Replaces any listener set on an earlier bind, so only the row bound last receives
        // updates, and only while the row still shows this behaviour.
        behaviour.setExecutionListener(new UeBehaviour.BehaviourExecutionListener() {

            private boolean rowShowsBehaviour() {
                return itemViewHack.getTag() == behaviour;
            }

            @Override
            public void executionStarted() {
                if (!rowShowsBehaviour()) {
                    return;
                }
                // Changes are posted to the view's message queue, which runs them on the UI
                // thread, so the callback itself can be called from any thread.
                progress.post(new Runnable() {
                    public void run() {
                        itemViewHack.setAlpha(1.0f);
                        time.setVisibility(View.INVISIBLE);
                        active.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.VISIBLE);
                        warning.setVisibility(View.INVISIBLE);
                        progress.setMax(100);
                    }
                });
            }

            @Override
            public void progressChanged(float percent) {
                if (!rowShowsBehaviour()) {
                    return;
                }
                // If the start was not seen, for example because the row was reset on a rebind
                // during a run, the indicators are shown before the progress is set.
                if (active.getVisibility() != View.VISIBLE) {
                    this.executionStarted();
                }
                // Percent is a fraction of the max of 100: 0.42 becomes 42, and 1.0 fills the bar.
                progress.setProgress((int) (percent * 100));
            }
            
            @Override
            public void executionStopped() {
                if (!rowShowsBehaviour()) {
                    return;
                }
                progress.post(new Runnable() {
                    public void run() {
                        active.setVisibility(View.INVISIBLE);
                        // Half alpha marks a stopped run; the progress bar stays visible, and
                        // executionStarted sets alpha back to 1.
                        itemViewHack.setAlpha(0.5f);
                    }
                });

            }

            @Override
            public void executionEnded(final long execTime) {
                if (!rowShowsBehaviour()) {
                    return;
                }
                progress.post(new Runnable() {
                    public void run() {
                        active.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        // The time shown is the one the callback reports, not the behaviour's
                        // getExecTime.
                        time.setText(StringUtil.getTimeString(execTime));
                        time.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void exception(Exception e) {
                if (!rowShowsBehaviour()) {
                    return;
                }
                warning.post(new Runnable() {
                    public void run() {
                        warning.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        return itemView;
    }

    /**
     * Sets whether rows show the drag handle.
     */
    public void setEditable(boolean b) {
        this.editable = b;
    }
}

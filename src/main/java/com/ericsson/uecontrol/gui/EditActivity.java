/*
 * Shows the executor's behaviour list in an editable list and lets the user add, clear and
 * configure behaviours. The adapter is given the list returned by the executor. After each change,
 * generateIds is called and then notifyDataSetChanged. Adding goes through a selection dialog that
 * instantiates the chosen class. Tapping a row opens a configuration dialog keyed by the row
 * index. Leaving the screen saves the list to the app's private files and resets the executor.
 */
package com.ericsson.uecontrol.gui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.UeControlExecutor;
import com.ericsson.uecontrol.gui.fragments.ConfigureDialog;
import com.ericsson.uecontrol.gui.fragments.SelectBehaviourDialog;
import com.ericsson.uecontrol.gui.util.BehaviourListAdapter;
import com.ericsson.uecontrol.gui.util.DynamicListView;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class EditActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private final static Logger log = Logger.getLogger(EditActivity.class);

    private BehaviourListAdapter adapter;
    private UeControlExecutor executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // Get list from executor
        executor = MainActivity.getExecutor();
        List<UeBehaviour> list = executor.getBehaviourList();

        // Create adapter with editing enabled
        adapter = new BehaviourListAdapter(this, list);
        // Editing mode is switched on, and the list view gets the adapter as its action listener,
        // so row actions go to the adapter.
        adapter.setEditable(true);

        DynamicListView listView = (DynamicListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setActionListener(adapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        int id = item.getItemId();
        if (id == R.id.action_add) {
            SelectBehaviourDialog selector = new SelectBehaviourDialog();
            selector.setSelectionCallback(new SelectBehaviourDialog.BehaviourSelectionCallback() {
                @Override
                public void behaviourSelected(String name, Class<UeBehaviour> clazz) {
                    try {
                        // newInstance needs a public no-argument constructor. If it or
                        // addBehaviour throws, a warning is logged and the list is not refreshed.
                        UeBehaviour obj = clazz.newInstance();
                        executor.addBehaviour(obj);
                        adapter.generateIds();
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        log.warn(null, e);
                    }
                }
            });
            selector.show(getFragmentManager(), "behaviour_selector");
        } else if (id == R.id.action_clear) {
            // The list obtained from the executor is cleared directly. Ids are then regenerated
            // before notifying, in the same order as after an add.
            executor.getBehaviourList().clear();
            adapter.generateIds();
            adapter.notifyDataSetChanged();
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * Only the row position is passed, as "object_index", so the index has meaning only for the
     * list as it stands when the dialog opens.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        UeBehaviour behaviour = executor.getBehaviourList().get(position);

        Bundle bundle = new Bundle();
        bundle.putInt("object_index", position);

        ConfigureDialog configDialog = new ConfigureDialog();
        configDialog.setArguments(bundle);
        configDialog.show(getFragmentManager(), "behaviour_configurator");
    }

    @Override
    protected void onPause() {
        // The list is saved to MainActivity.BEHAVIOUR_SAVE_FILE in the app's internal files
        // directory before the executor is reset. If saving throws, the reset is skipped and the
        // error is logged, but the pause still completes.
        try {
            File input = new File(getFilesDir(), MainActivity.BEHAVIOUR_SAVE_FILE);
            executor.save(input.getAbsolutePath());
            log.debug("Saved current state");

            log.debug("Resetting executor");
            executor.reset();
        } catch (Exception e) {
            log.error(null, e);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        adapter.notifyDataSetChanged();
        super.onResume();
    }
}

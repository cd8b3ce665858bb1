/*
 * Turns the class names in R.array.behaviours into a single-choice list. Each class is loaded and
 * instantiated once just to read its display name, and a class that fails to load or construct is
 * logged and left out. Tapping a row only records its index; Select hands that row's name and
 * class to the callback. Nothing happens if no row was chosen or no callback was set.
 */
package com.ericsson.uecontrol.gui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Offers the behaviours listed in R.array.behaviours by name and hands the chosen one to the
 * selection callback.
 */
public class SelectBehaviourDialog extends DialogFragment {
    private static final Logger log = Logger.getLogger(SelectBehaviourDialog.class);

    public interface BehaviourSelectionCallback {
        void behaviourSelected(String name, Class<UeBehaviour> clazz);
    }

    private BehaviourSelectionCallback callback;
    /**
     * -1 means no row chosen yet, matching the -1 checked item passed to setSingleChoiceItems.
     */
    private int selected = -1;

    public void setSelectionCallback(BehaviourSelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> names = new ArrayList<String>();
        final List<Class<UeBehaviour>> classes = new ArrayList<Class<UeBehaviour>>();
        for (String className : getResources().getStringArray(R.array.behaviours)) {
            try {
                Class<UeBehaviour> clazz = (Class<UeBehaviour>) Class.forName(className);
                // Needs an accessible no-argument constructor; the instance is dropped once its
                // name has been read.
                names.add(clazz.newInstance().getName());
                // Added only after the name was read, so names and classes keep matching indexes
                // even when a class is skipped.
                classes.add(clazz);
            } catch (Exception e) {
                log.warn(null, e);
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_behaviour)
                .setSingleChoiceItems(names.toArray(new String[names.size()]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                    }
                })
                .setPositiveButton(R.string.action_select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Select pressed with no row chosen does nothing but close the dialog.
                        if (selected >= 0 && callback != null) {
                            callback.behaviourSelected(names.get(selected), classes.get(selected));
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }
}

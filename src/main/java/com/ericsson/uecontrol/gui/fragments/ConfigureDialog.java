/*
 * Builds a form at run time from the @Configurable fields of one behaviour in the executor's list,
 * found by reflection across the class and its superclasses and sorted by their order value. Each
 * field gets a label and a text input holding its current value. On Save the inputs are matched
 * back to the fields by position: int fields are parsed and any other field is given the raw text.
 * The main list is then redrawn, while Cancel writes nothing.
 */
package com.ericsson.uecontrol.gui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.gui.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Edits the @Configurable fields of the executor's behaviour at the argument "object_index".
 * Save writes the values back to the behaviour, Cancel leaves it as it was.
 */
public class ConfigureDialog extends DialogFragment {
    private static final Logger log = Logger.getLogger(ConfigureDialog.class);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int index = getArguments().getInt("object_index");
        // The behaviour is edited in place, so Save changes the very object the executor runs; an
        // index outside the list throws here.
        final UeBehaviour behaviour = MainActivity.getExecutor().getBehaviourList().get(index);
        final List<Field> fields = getConfigurableFields(behaviour.getClass());
        // Kept parallel to fields: inputs.get(i) edits fields.get(i), which the Save loop relies
        // on.
        final List<EditText> inputs = new ArrayList<EditText>();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Field field : fields) {
            TextView label = new TextView(getActivity());
            label.setText(field.getAnnotation(Configurator.Configurable.class).value());
            EditText input = new EditText(getActivity());
            try {
                Object value = field.get(behaviour);
                // A null value shows as an empty input, and Save then stores the empty string back
                // into a non-int field.
                input.setText(value == null ? "" : value.toString());
            } catch (IllegalAccessException e) {
                log.warn(null, e);
            }
            // Only int fields get a numeric keyboard; the signed flag allows negative values to be
            // typed.
            if (field.getType() == int.class) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            layout.addView(label);
            layout.addView(input);
            inputs.add(input);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.configure_behaviour)
                .setView(scroll)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < fields.size(); i++) {
                            Field field = fields.get(i);
                            String value = inputs.get(i).getText().toString();
                            try {
                                if (field.getType() == int.class) {
                                    // Trimmed so surrounding spaces don't break parsing; e.g. " 12
                                    // " becomes 12, while "abc" or "" throws NumberFormatException
                                    // and leaves the old value.
                                    field.setInt(behaviour, Integer.parseInt(value.trim()));
                                } else {
                                    // Any other field type is given the text as a String; a field
                                    // that can't hold a String throws and is logged below.
                                    field.set(behaviour, value);
                                }
                            } catch (Exception e) {
                                // Each failure is only logged and the loop goes on, so one bad
                                // input doesn't keep the other fields from being saved.
                                log.warn("Unable to set " + field.getName() + " to: " + value, e);
                            }
                        }
                        // Show the new configuration in the behaviour's row
                        ListView list = (ListView) getActivity().findViewById(android.R.id.list);
                        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }

    /**
     * @return the annotated fields of the class and its superclasses, sorted by their order
     */
    private static List<Field> getConfigurableFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        // Walks up to Object so that fields declared in a base behaviour class are editable too;
        // the subclass's own fields are collected first.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Configurator.Configurable.class)) {
                    // Without this, reflection can't read or write private fields.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // e.g. order 1 comes before order 5, and a field with no order (Integer.MAX_VALUE) comes
        // after both; the sort is stable, so equal orders keep the order they were collected in.
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return Integer.compare(a.getAnnotation(Configurator.Configurable.class).order(),
                        b.getAnnotation(Configurator.Configurable.class).order());
            }
        });
        return fields;
    }
}

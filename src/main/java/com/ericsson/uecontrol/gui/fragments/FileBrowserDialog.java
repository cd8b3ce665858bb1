/*
 * A dialog fragment that lists a folder's contents, starting at the path argument, and opens
 * folders when their rows are tapped. In SELECT_FILE mode, tapping a file picks it. In NEW_FILE
 * mode, a name box and a Save button are added, tapping a file copies its name into the box, and
 * Save picks a file of that name in the current folder. The pick goes to the hosting activity as
 * an OnFileSelectionListener with the fragment's tag, and then the dialog closes. The arguments
 * must be set through newInstance.
 */
package com.ericsson.uecontrol.gui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ericsson.uecontrol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lets the user browse the file system and pick an existing file, or name a new one. The chosen
 * file goes to the activity, which must implement OnFileSelectionListener, with this dialog's tag.
 */
public class FileBrowserDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PATH = "path";
    private static final String ARG_MODE = "mode";

    public enum BrowserMode {
        SELECT_FILE, NEW_FILE
    }

    public interface OnFileSelectionListener {
        void onFileSelection(String tag, File file);
    }

    private BrowserMode mode;
    /**
     * The folder being shown; Save resolves the typed name against it, and the adapter uses it to
     * recognise the parent row.
     */
    private File currentDir;
    private ArrayAdapter<File> adapter;
    private EditText fileName;
    /**
     * Kept so that showFolder can retitle the dialog each time the folder changes.
     */
    private AlertDialog dialog;

    public static FileBrowserDialog newInstance(String path, BrowserMode mode) {
        FileBrowserDialog browser = new FileBrowserDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putSerializable(ARG_MODE, mode);
        browser.setArguments(args);
        return browser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mode = (BrowserMode) getArguments().getSerializable(ARG_MODE);

        // The first row is the parent folder, shown as ".."
        adapter = new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<File>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                // Checked against the parent and not just position 0, because a root folder has no
                // ".." row and its first row is an ordinary entry.
                boolean up = position == 0 && file.equals(currentDir.getParentFile());
                view.setText(up ? ".." : file.getName());
                view.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
                return view;
            }
        };
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Zero height with weight 1 gives the list only the room left over, so the name box in
        // NEW_FILE mode stays visible below a long list.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_PATH))
                .setView(layout)
                .setNegativeButton(R.string.action_cancel, null);
        // Only NEW_FILE gets the name box and Save; in SELECT_FILE picking happens on tap, and
        // fileName stays null.
        if (mode == BrowserMode.NEW_FILE) {
            fileName = new EditText(getActivity());
            layout.addView(fileName);
            builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String name = fileName.getText().toString().trim();
                    // A blank name picks nothing, though the dialog button still closes the
                    // dialog.
                    if (!name.isEmpty()) {
                        select(new File(currentDir, name));
                    }
                }
            });
        }
        dialog = builder.create();
        // Must follow create, because showFolder sets the title of the dialog.
        showFolder(new File(getArguments().getString(ARG_PATH)));
        return dialog;
    }

    /**
     * Lists the parent, then the folders, then the files of the given folder, each by name.
     */
    private void showFolder(File folder) {
        currentDir = folder;
        dialog.setTitle(folder.getAbsolutePath());
        adapter.clear();
        // A root folder has no parent, so no ".." row is added for it.
        if (folder.getParentFile() != null) {
            adapter.add(folder.getParentFile());
        }
        // listFiles gives null for an unreadable folder or an I/O error, and then only the ".."
        // row is shown.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders come before files, and each group is sorted by name ignoring case,
                    // e.g. data, Logs, a.txt, B.txt.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            adapter.addAll(files);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = adapter.getItem(position);
        // Any folder row, the ".." row included, opens that folder; in NEW_FILE mode a tapped file
        // only fills the name box, so Save is still needed to pick it.
        if (file.isDirectory()) {
            showFolder(file);
        } else if (mode == BrowserMode.SELECT_FILE) {
            select(file);
        } else {
            fileName.setText(file.getName());
        }
    }

    /**
     * The activity must implement OnFileSelectionListener or this cast throws; the tag lets the
     * activity tell which browser made the pick.
     */
    private void select(File file) {
        ((OnFileSelectionListener) getActivity()).onFileSelection(getTag(), file);
        dismiss();
    }
}

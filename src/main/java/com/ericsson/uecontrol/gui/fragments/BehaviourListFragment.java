package com.ericsson.uecontrol.gui.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.gui.MainActivity;
import com.ericsson.uecontrol.gui.util.BehaviourListAdapter;

/**
 * Shows the executor's behaviours with their execution state; the list is not editable here.
 */
public class BehaviourListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    /**
     * Shows the list afresh, so changes made to it elsewhere are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        setListAdapter(new BehaviourListAdapter(getActivity(), MainActivity.getExecutor().getBehaviourList()));
    }
}

/*
 * Adapter with stable ids: each item's id is its index at the time ids were built, stored in a map
 * keyed by the item, and used by DynamicListView's move and remove actions. Swaps keep each id
 * with its item; removal rebuilds all ids.
 */
package com.ericsson.uecontrol.gui.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter<T> extends ArrayAdapter<T> implements DynamicListView.DynamicListActionListener {

	/**
	 * Keyed by item equality, so equal items share one id, the last index: [a, b, a] maps a to 2.
	 */
	private HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
	
	final int INVALID_ID = -1;
	
	private List<T> objects;
	
    public StableArrayAdapter(Context context, int textViewResourceId,  List<T>objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        
        generateIds();
        
    }

    public void generateIds() {
        
    	mIdMap.clear();
    	
    	for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
    	
    	long id = INVALID_ID;
    	
    	if (position >= 0 && position < mIdMap.size()) {
    		
			T item = getItem(position);
			// After swapItems(0, 2), position 0 returns the item that was at 2, with id 2.
			id = mIdMap.get(item);
    	}
        
        return id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
	public void swapItems(int from, int to) {
		
		T swap = objects.get(from);
		objects.set(from, objects.get(to));
		objects.set(to, swap);
	}

	@Override
	public void removeItem(int which) {
		
		objects.remove(which);
		
		// Rebuilding after removal makes ids 0 to n-1 again.
		generateIds();
	}


}

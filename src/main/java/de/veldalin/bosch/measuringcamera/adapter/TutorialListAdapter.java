/*
 * Shows each string as one platform list row. addAllItems appends to the rows already present and
 * keeps the given order.
 */
package de.veldalin.bosch.measuringcamera.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One text row per tutorial item.
 */
public class TutorialListAdapter extends ArrayAdapter<String> {

    public TutorialListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void addAllItems(ArrayList<String> items) {
        addAll(items);
    }
}

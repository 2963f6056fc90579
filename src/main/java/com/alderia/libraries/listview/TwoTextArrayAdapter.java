package com.alderia.libraries.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows header rows and label/value rows. Each item draws itself; the two view types keep a
 * recycled row of one kind from being handed to the other.
 */
public class TwoTextArrayAdapter extends ArrayAdapter<Item> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    private final LayoutInflater inflater;

    public TwoTextArrayAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(inflater, convertView);
    }
}

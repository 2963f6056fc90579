/*
 * A list row of the label/value kind: it reports the adapter's item view type, which keeps
 * recycled views of this layout apart from header rows, and writes label and value into the
 * tvLabel and tvValue texts of that layout.
 */
package com.alderia.libraries.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alderia.pellogixcsd.R;

public class ListItem implements Item {
    private final String label;
    private final String value;

    public ListItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public int getViewType() {
        return TwoTextArrayAdapter.TYPE_ITEM;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // The adapter passes back only a view of this same type, so both text views are present
        // whether the row is reused or newly inflated.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item, null);
        ((TextView) view.findViewById(R.id.tvLabel)).setText(label);
        ((TextView) view.findViewById(R.id.tvValue)).setText(value);
        return view;
    }
}

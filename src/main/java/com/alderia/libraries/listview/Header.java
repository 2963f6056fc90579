/*
 * A list row of the header kind: it reports the adapter's header view type, so a recycled view it
 * is handed is always a header layout, and writes its name into that layout's tvHeader text.
 */
package com.alderia.libraries.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alderia.pellogixcsd.R;

public class Header implements Item {
    private final String name;

    public Header(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TwoTextArrayAdapter.TYPE_HEADER;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // Only a header row is ever passed back here, so the reused view is known to hold
        // tvHeader.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_header, null);
        ((TextView) view.findViewById(R.id.tvHeader)).setText(name);
        return view;
    }
}

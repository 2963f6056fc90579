/*
 * Contract for list entries that report a view type and build a View from an inflater and a
 * convertView.
 */
package com.alderia.libraries.listview;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {

    public int getViewType();

    public View getView(LayoutInflater inflater, View convertView);

}

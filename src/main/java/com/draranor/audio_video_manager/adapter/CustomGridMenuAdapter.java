/*
 * Backs a grid from a name array and a typed array of icon resources, resolving each icon to a
 * plain resource id once in the constructor so that each cell only needs its position to index two
 * parallel arrays.
 */
package com.draranor.audio_video_manager.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;

/**
 * One grid cell per app: its icon above its name. Positions follow the given arrays.
 */
public class CustomGridMenuAdapter extends BaseAdapter {

    private Context context;
    private String[] appNames;
    private int[] appIconIds;

    /**
     * appNames fixes the cell count, so appIcons is read at the same indexes; an entry without a
     * resource id is stored as 0.
     */
    public CustomGridMenuAdapter(Context context, String[] appNames, TypedArray appIcons) {
        this.context = context;
        this.appNames = appNames;
        // The icon ids are copied, so the adapter does not depend on the array staying unrecycled.
        appIconIds = new int[appNames.length];
        for (int i = 0; i < appNames.length; i++) {
            appIconIds[i] = appIcons.getResourceId(i, 0);
        }
    }

    @Override
    public int getCount() {
        return appNames.length;
    }

    @Override
    public Object getItem(int position) {
        return appNames[position];
    }

    @Override
    public long getItemId(int position) {
        // Cells have no identity of their own, so the position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, and both of its child views are rewritten below, so
        // nothing from its previous position remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_grid_menu_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.grid_item_icon)).setImageResource(appIconIds[position]);
        ((TextView) convertView.findViewById(R.id.grid_item_name)).setText(appNames[position]);
        return convertView;
    }
}

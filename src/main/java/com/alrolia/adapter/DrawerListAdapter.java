/*
 * Feeds the titles array to ArrayAdapter with the drawer_list_item row layout, and keeps the
 * context and the subtitle array in fields next to it.
 */
package com.alrolia.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.alrolia.R;

public class DrawerListAdapter extends ArrayAdapter<String> {

	 private Context context;
     private String[] mTitles;
     private String[] mSubtitles;
     
     public DrawerListAdapter(Context context, String[] titles, String[] subtitles) {
          super(context, R.layout.drawer_list_item, titles);
          this.context = context;
          this.mTitles = titles;
          this.mSubtitles = subtitles;
     }

}

/*
 * Holds the child views of one list row. It is stored as the row's tag so a recycled row can be
 * rebound without repeated findViewById lookups. SearchResultAdapter fills only the title, second
 * line, icon, progress bar and inner view fields.
 */
package com.alrolia.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FileViewHolder {

	public TextView titleLine;
    public TextView secondLine;
    public ImageView icon;
    public ProgressBar progressBar;
    public RelativeLayout innerView;
	
	public LinearLayout cloudSplitView;
	
	public View googleDriveSplitView;
	public View dropboxSplitView;
	public View onedriveSplitView;
	public View boxcloudSplitView;
	
	public ImageView fileTypeIcon;
	public ImageView fileChatImg;
	public TextView newMessages;
	public RelativeLayout listItemRoot;
	
}

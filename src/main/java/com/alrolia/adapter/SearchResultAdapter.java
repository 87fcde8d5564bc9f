/*
 * Shows FileVO rows using the adapter_filelist layout. A recycled row's views are cached in a
 * FileViewHolder kept in the row's tag. Each call picks a lock icon from the file status, then
 * lets the encryption progress override the colours, bar and icon. Row ids come from a map built
 * once in the constructor, and the adapter reports these ids as stable.
 */
package com.alrolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.enums.FileStatus;
import com.alrolia.model.vo.FileVO;

import java.util.HashMap;
import java.util.List;

/**
 * An adapter holding FileVO objects
 *
 */
public class SearchResultAdapter extends ArrayAdapter<FileVO> {
	/**
	 * Maps each FileVO to its index in the constructor's list, so getItemId returns that original
	 * index. Items that are equal under equals/hashCode share one key, and the later index wins.
	 */
	private HashMap<FileVO, Integer> mIdMap = new HashMap<FileVO, Integer>();
    private LayoutInflater inflater;
	
	public SearchResultAdapter(Context context, List<FileVO> files) {
		super(context, R.layout.adapter_filelist, files);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0; i < files.size(); ++i) {
			mIdMap.put(files.get(i), i);
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
        FileViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder cached in the tag. Otherwise the holder is read back from the tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_filelist, parent, false);
            
            holder = new FileViewHolder();
            holder.titleLine = (TextView) rowView.findViewById(R.id.titleLine);
    		holder.secondLine = (TextView) rowView.findViewById(R.id.secondLine);
    		holder.icon = (ImageView) rowView.findViewById(R.id.icon);
    		holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);
    		holder.innerView = (RelativeLayout) rowView.findViewById(R.id.innerView);
            rowView.setTag(holder);
        } else {
            holder = (FileViewHolder) rowView.getTag();
        }
        
        // Change icon based on file status
        final FileVO item = getItem(position);
        // Both branches reset the text colours to black. This matters because a recycled row may
        // still carry the green or item_color text left by an earlier progress state.
        if (item.filestatus == FileStatus.CLEARED){
        	// file is downloaded and decrypted and ready to enjoy!
        	holder.secondLine.setTextColor(Color.BLACK);
  		  	holder.titleLine.setTextColor(Color.BLACK);
        	holder.icon.setImageResource(R.drawable.icon_unlocked);
        }
        else{
        	// file is either still encrypted or not ready
        	holder.secondLine.setTextColor(Color.BLACK);
  		  	holder.titleLine.setTextColor(Color.BLACK);
        	holder.icon.setImageResource(R.drawable.icon_locked);
        }

        holder.titleLine.setText(item.filename);
		// For example, a filesize of 512 gives "512 KB - " followed by addedOn.toString().
		holder.secondLine.setText(item.filesize + " KB - " + item.addedOn.toString());

		// A negative progressEncrypt means no encryption is running, so the bar is hidden and the
		// status colours and icon from above stay in place.
		if (item.progressEncrypt < 0){
			holder.progressBar.setVisibility(View.INVISIBLE);
		}
		else if(item.progressEncrypt == 100){
			holder.progressBar.setProgress(item.progressEncrypt);
			holder.progressBar.setVisibility(View.INVISIBLE);
			item.progressEncrypt = -1;
			holder.titleLine.setTextColor(rowView.getResources().getColor(R.color.green));
			holder.secondLine.setTextColor(rowView.getResources().getColor(R.color.item_background));
			holder.innerView.setBackgroundColor(rowView.getResources().getColor(R.color.item_color));
			holder.icon.setImageResource(R.drawable.icon_locked);
		}
		else{
			// Any value from 0 to 99 shows the bar at that value. For example, 42 gives a bar at
			// 42, item_color text on a green background and the encrypting icon.
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(item.progressEncrypt);
			holder.titleLine.setTextColor(rowView.getResources().getColor(R.color.item_color));
			holder.secondLine.setTextColor(rowView.getResources().getColor(R.color.item_color));
			holder.innerView.setBackgroundColor(rowView.getResources().getColor(R.color.green));
			holder.icon.setImageResource(R.drawable.icon_encrypting);
		}
        
        return rowView;
	}
	
	/**
	 * mIdMap.get returns an Integer that is unboxed to long, so the item must be a key that was
	 * put into the map in the constructor.
	 */
	@Override
	public long getItemId(int position) {
		FileVO item = getItem(position);
		return mIdMap.get(item);
	}
	
	/**
	 * Ids are stable because they are fixed at construction time and do not follow later changes
	 * in position.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
}

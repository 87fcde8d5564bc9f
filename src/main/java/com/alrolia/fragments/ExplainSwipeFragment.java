/*
 * Shows the swipe explanation image; tapping it opens the file list activity.
 */
package com.alrolia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrolia.R;
import com.alrolia.material.activities.FileListBaseActivity;

public class ExplainSwipeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the fragment so it becomes visible
        View view = inflater.inflate(R.layout.init_fragment_swipe_explain, container, false);
        ImageView swipeImage = (ImageView) view.findViewById(R.id.swipe_explain);
        swipeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FileListBaseActivity.class);
                // Clear any activities on top of the file list
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Because of FLAG_ACTIVITY_CLEAR_TOP, if a file list activity is already in the
                // task, the activities above it are closed instead of a second copy being stacked
                // on top of this screen.
                startActivity(i);
            }
        });
        return view;
    }

}

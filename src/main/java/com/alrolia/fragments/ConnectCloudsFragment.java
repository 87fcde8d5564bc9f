/*
 * Runs the setup screen where the user ticks Dropbox and Google Drive, and keeps a ready button in
 * step with those ticks. Ticking a box fires an implicit intent for that cloud's check screen and
 * refreshes the button straight away. Unticking Google Drive clears its stored keys; unticking
 * Dropbox does nothing. onResume reads the stored Dropbox token and, if one exists, enables both
 * labels and refreshes the button again. The labels, the button and its container are looked up in
 * the host activity's layout rather than in the fragment's view, so the host must contain them.
 */
package com.alrolia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alrolia.InitActivity;
import com.alrolia.R;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.activities.FileListBaseActivity;

public class ConnectCloudsFragment extends Fragment {

    private static final int ALL_CLOUDS = 2;
    private static final int ONE_CLOUD = 1;

    private int connectedClouds = 0;
    private CheckBox checkBoxDropbox;
    private CheckBox checkBoxGoogleDrive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the fragment so it becomes visible
        View view = inflater.inflate(R.layout.init_fragment_clouds, container, false);

        checkBoxDropbox = (CheckBox) view.findViewById(R.id.connectDropboxCheck);
        checkBoxDropbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This is an implicit action, so a matching activity must be declared in the
                    // manifest; otherwise startActivity throws ActivityNotFoundException.
                    Intent dbIntent = new Intent("com.alrolia.dropbox.CHECK");
                    getActivity().startActivity(dbIntent);
                    // Runs as soon as the check screen is launched, before it returns, so the
                    // button reflects the tick rather than a confirmed connection.
                    updateReadyBtn();
                }
            }
        });

        checkBoxGoogleDrive = (CheckBox) view.findViewById(R.id.connectGoogleDriveCheck);
        checkBoxGoogleDrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent gdIntent = new Intent("com.alrolia.googledrive.CHECK");
                    getActivity().startActivity(gdIntent);
                    updateReadyBtn();
                }else{
                    // Only this box clears keys when unticked; the Dropbox listener has no
                    // unchecked branch.
                    GDUtil gdUtil = new GDUtil();
                    gdUtil.clearKeys(getActivity().getApplicationContext());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        DBUtil dbUtil = new DBUtil();
        GDUtil gdUtil = new GDUtil();
        // getToken returns null when decryption fails. A non-null token enables both labels,
        // whatever the Google Drive state is.
        String accessTokenDropbox = dbUtil.getToken(getActivity());
        if (accessTokenDropbox != null) {
            TextView textViewDropbox = (TextView) getActivity().findViewById(R.id.textViewDropbox);
            textViewDropbox.setEnabled(true);
            TextView textViewGoogleDrive = (TextView) getActivity().findViewById(R.id.textViewGoogleDrive);
            textViewGoogleDrive.setEnabled(true);
            updateReadyBtn();
        }
    }

    private void updateReadyBtn(){
        // Chooses among three cases. Both boxes ticked: the button is enabled, turns green and
        // advances the flipper. Exactly one ticked, for example Dropbox only: the one-cloud text
        // is shown with an empty click handler. Neither ticked: nothing changes.
        if(checkBoxDropbox.isChecked() && checkBoxGoogleDrive.isChecked()){
            //activate button, all is checked
            //update text for button

            RelativeLayout initCloudsReadyContainer = (RelativeLayout) getActivity().findViewById(R.id.initCloudsReadyContainer);

            initCloudsReadyContainer.setVisibility(View.VISIBLE);

            Button readyBtn = (Button) getActivity().findViewById(R.id.init_clouds_ready);
            readyBtn.setText(R.string.cloud_connect_status_ready);
            readyBtn.setEnabled(true);
            readyBtn.setBackgroundColor(getResources().getColor(R.color.green));
            readyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The cast requires the host to be InitActivity; any other host throws
                    // ClassCastException when the button is clicked.
                    InitActivity initActivity = (InitActivity)getActivity();
                    ViewFlipper mFlipper = initActivity.getViewFlipper();
                    mFlipper.showNext();
                }
            });
        }else if(checkBoxDropbox.isChecked() && checkBoxGoogleDrive.isChecked() == false){
            RelativeLayout initCloudsReadyContainer = (RelativeLayout) getActivity().findViewById(R.id.initCloudsReadyContainer);

            initCloudsReadyContainer.setVisibility(View.VISIBLE);

            Button readyBtn = (Button) getActivity().findViewById(R.id.init_clouds_ready);
            // The enabled state is not touched here, so a button enabled by an earlier both-ticked
            // pass stays enabled, now with a click handler that does nothing.
            readyBtn.setText(R.string.cloud_connect_status_one);
            readyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }else if(checkBoxGoogleDrive.isChecked() && checkBoxDropbox.isChecked() == false){
            RelativeLayout initCloudsReadyContainer = (RelativeLayout) getActivity().findViewById(R.id.initCloudsReadyContainer);

            initCloudsReadyContainer.setVisibility(View.VISIBLE);

            Button readyBtn = (Button) getActivity().findViewById(R.id.init_clouds_ready);
            readyBtn.setText(R.string.cloud_connect_status_one);
            readyBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }

    }


    /**
     * Sleeps five seconds on a background thread, then posts doFinish to the UI thread. The
     * finally block posts it even if the sleep is interrupted. getActivity() must still return the
     * host when the wait ends.
     */
    private void delayRedirect(){
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            doFinish();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Opens the file list activity using the fragment's own startActivity.
     */
    private synchronized void doFinish() {
        Intent i = new Intent(getActivity(), FileListBaseActivity.class);
        startActivity(i);
    }


}

/*
 * Fragment that only inflates the cloud login layout, without attaching it to the container, and
 * holds no state or logic.
 */
package com.alrolia.material.cloudConnection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrolia.R;

public class CloudLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud_login, container, false);
    }
}

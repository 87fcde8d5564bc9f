/*
 * Inflates init_fragment_keys and returns it unchanged. attachToRoot is false because the fragment
 * system adds the returned view to the container itself.
 */
package com.alrolia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrolia.R;

public class InitKeysFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the fragment so it becomes visible
        return inflater.inflate(R.layout.init_fragment_keys, container, false);
    }

}

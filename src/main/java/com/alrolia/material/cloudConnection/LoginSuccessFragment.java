/*
 * Inflates the success layout and wires its single button to finish the hosting activity.
 */
package com.alrolia.material.cloudConnection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrolia.R;

/**
 * Page of the cloud login handlers saying that the cloud is connected; its button closes the
 * handler.
 */
public class LoginSuccessFragment extends Fragment {

    public static LoginSuccessFragment newInstance() {
        return new LoginSuccessFragment();
    }

    public LoginSuccessFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_success, container, false);
        Button done = v.findViewById(R.id.btn_login_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is null once the fragment is detached, and the click is then
                // ignored.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return v;
    }
}

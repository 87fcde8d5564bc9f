/*
 * Inflates the failure layout and wires two buttons that both end the hosting activity; Retry
 * first starts a new activity for the action given to newInstance.
 */
package com.alrolia.material.cloudConnection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alrolia.R;

/**
 * Page of the cloud login handlers saying that the login failed. Retry starts the handler's
 * action (e.g. com.alrolia.dropbox.CHECK_MAT) again, passing the result on, and closes this handler.
 */
public class LoginFailureFragment extends Fragment {

    private static final String ARG_INTENT_ACTION = "intentAction";

    /**
     * The action travels in the fragment's arguments, which Android restores when it recreates the
     * fragment, unlike a constructor parameter.
     */
    public static LoginFailureFragment newInstance(String intentAction) {
        LoginFailureFragment fragment = new LoginFailureFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INTENT_ACTION, intentAction);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFailureFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_failure, container, false);
        // A missing action hides Retry, so its listener is never reached with a null action.
        final String intentAction = getArguments() != null ? getArguments().getString(ARG_INTENT_ACTION) : null;
        Button retry = v.findViewById(R.id.btn_login_retry);
        if (intentAction == null) {
            retry.setVisibility(View.GONE);
        }
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is null once the fragment is detached; the click is then ignored.
                if (getActivity() != null) {
                    // the new handler answers the screen that started this one
                    startActivity(new Intent(intentAction).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                    // Finishing right after the start leaves the new activity in this one's place.
                    getActivity().finish();
                }
            }
        });
        Button cancel = v.findViewById(R.id.btn_login_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the hosting activity, with no new attempt.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return v;
    }
}

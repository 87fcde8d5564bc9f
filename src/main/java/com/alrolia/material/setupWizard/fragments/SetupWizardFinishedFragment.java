package com.alrolia.material.setupWizard.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrolia.R;

/**
 * Last page of the setup wizard: tells the user that AlroLia is ready to use.
 */
public class SetupWizardFinishedFragment extends Fragment {

	public static SetupWizardFinishedFragment newInstance() {
		return new SetupWizardFinishedFragment();
	}

	public SetupWizardFinishedFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_wizard_finished, container, false);
	}
}

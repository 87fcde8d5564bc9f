package com.alrolia.material.setupWizard.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrolia.R;

/**
 * Setup wizard fragment with a login button for Dropbox and a "done" text shown after login.
 */
public class DropboxWizardFragment extends Fragment   {
	private Button button;
	private TextView text;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment DropboxWizardFragment.
	 */
	public static DropboxWizardFragment newInstance() {
		return new DropboxWizardFragment();
	}

	public DropboxWizardFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.fragment_dropbox_wizard, container, false);

		button 	= (Button) v.findViewById(R.id.btn_login);
		button.setOnClickListener( setLoginButtonListener());
		text	= (TextView) v.findViewById(R.id.done);

		return v;
	}

	private View.OnClickListener setLoginButtonListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent("com.alrolia.dropbox.CHECK_MAT");
				startActivityForResult(i, 0);
			}
		};
	}

	public void loginFinished(){
		if ( button != null)
			button.setVisibility(View.GONE);
		if (text != null)
			text.setVisibility(View.VISIBLE);
	}

	public void resetView(){
		if ( button != null)
			button.setVisibility(View.VISIBLE);
		if (text != null)
			text.setVisibility(View.GONE);
	}


}

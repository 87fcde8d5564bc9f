/*
 * Drives the sign-in step of the setup wizard. The email and password fields pass their values to
 * the host activity through LoginFragmentCallback, and the Google button starts Google sign-in
 * through the app's GoogleApiClient. One flag decides whether the same button logs in or
 * registers. The host is expected to be WizardMain: onAttach stores it as the callback, and
 * onActivityCreated then hands it this fragment's tag. The host later calls registrationProcess
 * and then registrationFinished to switch between the form, the progress bar and the result
 * message.
 */
package com.alrolia.material.setupWizard.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.material.setupWizard.WizardMain;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginFragment extends Fragment {
    /**
     * Set only in onAttach and only when the host is WizardMain. onActivityCreated and the sign-in
     * click call it with no null check, so any other host fails there.
     */
    private LoginFragmentCallback callback;

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button firebaseSignInButton;
    private TextView firebaseRegisterTextView;
    private ProgressBar progressBar;
    private LinearLayout loginView;
    private SignInButton googleSignInButton;
    private TextView resultTextView;
    /**
     * False means login mode. The register link sets it to true, after which the same button calls
     * firebaseRegister instead of firebaseLogin. Only onActivityCreated sets it back to false.
     */
    private boolean registerView;
    private ArrayList<String> googleAccounts;
    private static final String[] perms = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
    private static final int RC_CONTACT_PERM = 125;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Hidden and indeterminate from the start; registrationProcess shows it and
        // registrationFinished hides it again.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
        resultTextView = (TextView) v.findViewById(R.id.resultTextView);
        // Stays invisible until registrationFinished fills in the success or failure text.
        resultTextView.setVisibility(View.INVISIBLE);
        loginView = (LinearLayout) v.findViewById(R.id.login_view);
        googleAccounts = new ArrayList<>();
        googleSignInButton = (SignInButton) v.findViewById(R.id.google_sign_in_button);
        firebaseSignInButton = (Button) v.findViewById(R.id.firebase_sign_in_button);
        firebaseRegisterTextView = (TextView) v.findViewById(R.id.firebase_register);
        emailEditText = (EditText) v.findViewById(R.id.email);
        passwordEditText = (EditText) v.findViewById(R.id.password);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because the callback is only known once onAttach
        // has run.
        callback.setLoginFragmentTag(getTag());
        // Every time the activity is recreated, the form goes back to login mode even if the user
        // had switched to register.
        registerView = false;

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        firebaseSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read when the button is clicked and passed on unchanged, empty
                // strings included; no validation happens here.
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                if (!registerView) {
                    callback.firebaseLogin(email, password);
                } else {
                    callback.firebaseRegister(email, password);
                }
            }
        });

        firebaseRegisterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to register mode by hiding the register link and the Google button and
                // relabelling the sign-in button. No action in this fragment undoes it.
                firebaseRegisterTextView.setVisibility(View.INVISIBLE);
                googleSignInButton.setVisibility(View.INVISIBLE);
                firebaseSignInButton.setText(R.string.register);
                registerView = true;
            }
        });

        // check if there's network connectivity
        if (!isNetworkAvailable()) {
            // Only warns the user; the form stays enabled without a network.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.network_connection_title)
                    .content(R.string.network_unavailable)
                    .positiveText(R.string.boxsdk_button_ok).build().show();
        }
    }

    /**
     * Registers a connection listener and then connects. Once connected, it signs out any current
     * Google account, launches the sign-in intent and removes itself from the client.
     */
    private void signIn() {
        AlroLiaApp.getGoogleApiClient(this).registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // sign out first, then start the Google sign-in flow
                Auth.GoogleSignInApi.signOut(AlroLiaApp.getGoogleApiClient(LoginFragment.this));
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(AlroLiaApp.getGoogleApiClient(LoginFragment.this));
                // The intent is started from the activity, not the fragment, so the result arrives
                // in the activity's onActivityResult under RC_LOGIN_GOOGLE.
                getActivity().startActivityForResult(signInIntent, WizardMain.RC_LOGIN_GOOGLE);
                // Removing the listener after one use keeps a later connection of the same client
                // from launching sign-in again.
                AlroLiaApp.getGoogleApiClient(LoginFragment.this).unregisterConnectionCallbacks(this);
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
        // The listener above is attached before connecting, so a successful connection triggers
        // it.
        AlroLiaApp.getGoogleApiClient(this).connect();
    }

    /**
     * Set visibility states.
     */
    public void registrationProcess() {
        // Swaps the form for the spinner while the host registers the key; registrationFinished
        // reverses the swap.
        progressBar.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.INVISIBLE);
    }

    /**
     * Set visibility states.
     * Also provide some feedback whether the key registration succeeded or not.
     */
    public void registrationFinished(boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        // On success the form stays hidden and only the message shows. On failure the message
        // turns red and the form comes back so the user can try again.
        if (success) {
            resultTextView.setText(getResources().getString(R.string.key_reg_success));
        } else {
            resultTextView.setText(getResources().getString(R.string.key_reg_fail));
            resultTextView.setBackgroundColor(getResources().getColor(R.color.red));
            loginView.setVisibility(View.VISIBLE);
        }
        resultTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Check for Internet connectivity
     *
     * @return true if connected, false otherwise
     */
    private boolean isNetworkAvailable() {
        // Relies on getActivity being non-null; the only caller, onActivityCreated, runs while the
        // activity is attached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves callback null.
        if (context instanceof WizardMain) {
            callback = (WizardMain) context;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result on to EasyPermissions so it can dispatch its own granted or denied
        // callbacks for this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * WizardMain implements this; onAttach casts the host to it.
     */
    public interface LoginFragmentCallback {
        void firebaseLogin(String username, String password);
        void firebaseRegister(String username, String password);
        void setLoginFragmentTag(String tag);
    }
}

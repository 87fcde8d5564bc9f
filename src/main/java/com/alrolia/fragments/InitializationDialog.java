/*
 * Builds a dialog that lists the device's Google accounts as radio buttons inside a view flipper.
 * Picking an account creates a RegisterGcmDelegate from the injected context, GcmUtilities and
 * flipper, starts GenerateKeyPairTask with it, advances the flipper, and saves the account name in
 * SharedPreferencesStore. setGcmUtils and setContext need to run before the user picks an account,
 * because the click handler passes both fields to the delegate at that moment.
 */
package com.alrolia.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.alrolia.R;
import com.alrolia.async.GenerateKeyPairTask;
import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.storage.SharedPreferencesStore;

public class InitializationDialog extends DialogFragment {

    private GcmUtilities gcmUtils;
    private Context context;
    private ViewFlipper mSwitcher;
    private Animation slide_in_left, slide_out_right;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_init, null);

        mSwitcher = (ViewFlipper) layout.findViewById(R.id.viewSwitcher1);
        // The platform slide animations make each flipper page enter from the left and leave to
        // the right.
        slide_in_left = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.slide_out_right);
        mSwitcher.setInAnimation(slide_in_left);
        mSwitcher.setOutAnimation(slide_out_right);

        builder.setView(layout);
        AccountManager am = AccountManager.get(getActivity());
        final RadioGroup accountsGroups = (RadioGroup) layout.findViewById(R.id.radioAccountsGroup);

        int i = 0;
        for (Account account : am.getAccountsByType("com.google")) {
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(account.name);
            // Ids count up from 0, so each button in the group gets a distinct id; with two
            // accounts they are 0 and 1. The click handler looks the checked button up by this id.
            radioButton.setId(i++);
            radioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // Clicking a radio button checks it, so the id read here is v's own, and
                    // v.findViewById returns v itself.
                    int id = accountsGroups.getCheckedRadioButtonId();
                    RadioButton checked = (RadioButton) v.findViewById(id);
                    RegisterGcmDelegate rgd = new RegisterGcmDelegate(context, gcmUtils, mSwitcher, checked.getText().toString());
                    GenerateKeyPairTask gkpt = new GenerateKeyPairTask(rgd, getActivity(), checked.getText().toString());

                    gkpt.execute();
                    // The flipper advances as soon as execute returns, without waiting for the
                    // task's result.
                    mSwitcher.showNext();
                    // Saves the account name through the clicked view's context rather than the
                    // injected one.
                    SharedPreferencesStore.storeData(SharedPreferencesStore.ACCOUNT_NAME,checked.getText().toString(),v.getContext());

                }
            });

            accountsGroups.addView(radioButton);
        }
        // The dialog has only the custom layout and no builder buttons, so the user can leave it
        // only by picking an account or by cancelling it.
        return builder.create();
    }

    public GcmUtilities getGcmUtils() {
        return gcmUtils;
    }

    public void setGcmUtils(GcmUtilities gcmUtils) {
        this.gcmUtils = gcmUtils;
    }

    /**
     * Returns whatever setContext stored, or null if setContext was never called.
     */
    public Context getAppContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

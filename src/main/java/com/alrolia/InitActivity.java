/*
 * First-run screen that picks a Google account and starts key-pair generation and registration for
 * it. It then moves the view flipper to its next page and stores the account name in shared
 * preferences. With several accounts it fills a radio group and waits for a tap; with exactly one
 * it does all of this at once. The flipper is also handed to the registration delegate.
 */
package com.alrolia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.alrolia.async.GenerateKeyPairTask;
import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.storage.SharedPreferencesStore;

public class InitActivity extends FragmentActivity
{
  static final String TAG = "initActvity";
  private ViewFlipper mSwitcher;
  private Animation slide_in_left;
  private Animation slide_out_right;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    Log.d(TAG, "Init Activity on Create");
    
    setContentView(R.layout.dialog_init);
    
    mSwitcher = ((ViewFlipper)findViewById(R.id.viewSwitcher1));
    slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    mSwitcher.setInAnimation(this.slide_in_left);
    mSwitcher.setOutAnimation(this.slide_out_right);
    
    final GcmUtilities gcmUtils = new GcmUtilities();
    AccountManager am = AccountManager.get(this);
    
    final RadioGroup accountsGroups = (RadioGroup)findViewById(R.id.radioAccountsGroup);
    // Ids count up from zero, so each button's id equals its index in the accounts array.
    int id = 0;
    if (am.getAccountsByType("com.google").length > 1)
    {
      // Several Google accounts: let the user pick one
      Account[] accounts = am.getAccountsByType("com.google");
      int count = accounts.length;
      for (int j = 0; j < count; j++)
      {
        Account account = accounts[j];
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(account.name);
        radioButton.setId(id);
        id++;
        
        radioButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // v is the tapped button and the group has just checked it, so looking up the checked
            // id on v finds v itself.
            int id = accountsGroups.getCheckedRadioButtonId();
            RadioButton checked = (RadioButton)v.findViewById(id);
            
            // Each tap starts a fresh generation for the tapped account before the page flips and
            // the name is saved.
            InitActivity.this.generateAndRegisterKeypair(gcmUtils, checked.getText().toString());
            
            InitActivity.this.mSwitcher.showNext();
            
            SharedPreferencesStore.storeData(SharedPreferencesStore.ACCOUNT_NAME, checked.getText().toString(), v.getContext());
          }
        });
        accountsGroups.addView(radioButton);
      }
    }
    else if (am.getAccountsByType("com.google").length == 1)
    {
      // Single account: used without asking the user. With none, the empty choice stays shown.
      Account account = am.getAccountsByType("com.google")[0];
      
      generateAndRegisterKeypair(gcmUtils, account.name);
      mSwitcher.showNext();
      
      SharedPreferencesStore.storeData(SharedPreferencesStore.ACCOUNT_NAME, account.name, this);
    }
  }
  
  /**
   * Wires a registration delegate, holding the application context, the flipper and the account
   * name, into a GenerateKeyPairTask and starts it with execute.
   */
  public void generateAndRegisterKeypair(GcmUtilities gcmUtils, String name)
  {
    RegisterGcmDelegate rgd = new RegisterGcmDelegate(getApplicationContext(), gcmUtils, mSwitcher, name);
    GenerateKeyPairTask gkpt = new GenerateKeyPairTask(rgd, getApplicationContext(), name);
    gkpt.execute();
  }
  
  /**
   * Exposes the flipper so other code can change the page it shows.
   */
  public ViewFlipper getViewFlipper()
  {
    return mSwitcher;
  }
}

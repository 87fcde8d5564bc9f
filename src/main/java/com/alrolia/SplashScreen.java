/*
 * Launch screen: once its content view is set, onPostCreate starts Crashlytics, requests premium
 * info and may reconnect OneDrive. It then turns on three-way split, moves keys from the old store
 * when needed, and starts a timer that opens the file list. The timer thread posts doFinish to the
 * UI thread; the isRunning flag lets that step act only once and lets Back cancel it.
 */
package com.alrolia;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.alrolia.crypto.KeyUtils;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.services.FileDeletionService;
import com.alrolia.material.services.PremiumInfoService;
import com.alrolia.material.tasks.TransferOldKeyTask;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.model.vo.KeyPairVO;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.premium.PremiumData;
import com.alrolia.storage.KeyPairDataSource;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class SplashScreen
  extends Activity
{
  private static final String TAG = "Splash Screen";
  /**
   * Set in onCreate and cleared by doFinish or the Back key.
   */
  private boolean isRunning;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
    this.isRunning = true;
  }
  
  protected void onPostCreate(@Nullable Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    
    verifyPremiumMembership();
    
    enableTestSettings();
    checkForOldKeys();
    startSplash();
  }
  
  private void verifyPremiumMembership()
  {
    getApplicationContext().getSharedPreferences("secretbeam-prefs", 0);
    PremiumInfoService.startGetPremiumInfo(getApplicationContext());
    // A OneDrive login starts only if the skydrive cloud is visible, OneDriveUtil reports it
    // available and no client is held yet. The null callback means no caller is told the result.
    if (PremiumData.getInstance().getCloudVisibility("skydrive", this))
    {
      OneDriveUtil oneDriveUtil = new OneDriveUtil();
      if ((oneDriveUtil.isAvailable(getApplicationContext())) && 
        (AlroLiaApp.oneDriveClient.get() == null)) {
        AlroLiaApp.createOneDriveClient(this, null);
      }
    }
  }
  
  private void checkForOldKeys()
  {
    // Runs only when KeyUtils finds no keys and the API level is 18 or higher; the old key table
    // is then read.
    if (!KeyUtils.keysAvailable(getApplicationContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      Log.d(TAG, "Old keys found");
      
      KeyPairDataSource kpds = new KeyPairDataSource(getApplicationContext());
      kpds.open();
      List<KeyPairVO> allKeys = kpds.getAllKeys();
      kpds.close();
      // With an empty table nothing happens; otherwise only the first stored key is transferred,
      // using its email, and local data and cache are cleared.
      if (!allKeys.isEmpty())
      {
        KeyPairVO keyPairVO = allKeys.get(0);
        TransferOldKeyTask transferOldKeyTask = new TransferOldKeyTask(getApplicationContext(), keyPairVO.getPrivateKey());
        transferOldKeyTask.execute(new String[] { keyPairVO.getEmail() });
        
        FileDeletionService.startActionClearLocalData(getApplicationContext());
        FileDeletionService.startActionClearLocalCache(getApplicationContext());
      }
    }
  }
  
  private void startSplash()
  {
    // The thread sleeps 2.5 seconds; the finally block still posts doFinish if the sleep is
    // interrupted.
    new Thread(() -> {
      try
      {
        Thread.sleep(2500L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        runOnUiThread(this::doFinish);
      }
    })
      .start();
  }
  
  /**
   * Synchronized and guarded by isRunning, so a second call, or one made after Back, does nothing.
   * CLEAR_TOP removes activities above the file list if it is already in the task.
   */
  private synchronized void doFinish()
  {
    if (this.isRunning)
    {
      this.isRunning = false;
      Intent i = new Intent(this, FileListBaseActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
    }
  }
  
  private void enableTestSettings()
  {
    // Three-way split is switched on at every launch.
    PrefsAccessor.setThreeWaySplit(getApplicationContext(), true);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Clearing isRunning stops the pending timer from opening the list.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      this.isRunning = false;
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}

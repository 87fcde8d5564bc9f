/*
 * Sets up process-wide services when the application starts and keeps them in static fields.
 * onCreate binds Firebase auth and storage, enables database persistence and calls
 * initAppSettings. That method builds the Retrofit API service, Google sign-in options, Realm's
 * default configuration and a Box session, and creates the empty OneDrive client holder. It then
 * upgrades the local file database, registers for GCM and reloads premium flags. getApiService and
 * getBoxSession rerun it when their field is still null; OneDrive login and sign-out fill and
 * empty the shared holder.
 */
package com.alrolia;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.box.androidsdk.content.models.BoxSession;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;
import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.boxcloud.BCInitiate;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.http.EndpointsInterface;
import com.alrolia.material.cloudConnection.onedrive.DefaultCallback;
import com.alrolia.material.cloudConnection.onedrive.OnLoginFinished;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.onedrive.OneDriveConstants;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.premium.PremiumData;
import com.alrolia.storage.FileListDataSource;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AlroLiaApp
  extends MultiDexApplication
{
  public static final String BASE_URL = "https://api.cloudshare.example/";
  /**
   * Set in onCreate from whether the package manager reports the ARC device-management system
   * feature.
   */
  public static boolean chromebook;
  private static GoogleApiClient googleApiClient;
  public static FirebaseAuth firebaseAuth;
  public static GoogleSignInOptions gso;
  public static FirebaseStorage firebaseStorage;
  public static BoxSession boxSession;
  private static EndpointsInterface apiService;
  private static BCInitiate bcInitiate;
  /**
   * True while a login started by createOneDriveClient is waiting for its success or failure
   * callback.
   */
  private static boolean onedriveLoginProcess;
  
  public static void setGso(GoogleSignInOptions gso)
  {
    AlroLiaApp.gso = gso;
  }
  
  public static void setFirebaseAuth(FirebaseAuth newFirebaseAuth)
  {
    firebaseAuth = newFirebaseAuth;
    // Storage is rebound to a fixed bucket whenever the auth instance is replaced, so the two
    // always change together.
    firebaseStorage = FirebaseStorage.getInstance("gs://YOUR_FIREBASE_BUCKET.appspot.com");
  }
  
  public static void setApiService(EndpointsInterface apiService)
  {
    AlroLiaApp.apiService = apiService;
  }
  
  public static void setBoxSession(BoxSession boxSession)
  {
    AlroLiaApp.boxSession = boxSession;
  }
  
  public static void setBcInitiate(BCInitiate bcInitiate)
  {
    AlroLiaApp.bcInitiate = bcInitiate;
  }
  
  public static BoxSession getBoxSession(Context context)
  {
    if (bcInitiate == null) {
      initAppSettings();
    }
    // A session is requested from bcInitiate on each call rather than returning the cached
    // boxSession field.
    return bcInitiate.getSession(context);
  }
  
  /**
   * Each call makes a new configuration whose authenticator supplies the client id and the scopes
   * below, with SDK logging at Debug level.
   */
  public static IClientConfig createConfig()
  {
    MSAAuthenticator msaAuthenticator = new MSAAuthenticator()
    {
      public String getClientId()
      {
        return OneDriveConstants.CLIENT_ID;
      }
      
      public String[] getScopes()
      {
        return new String[] { "onedrive.readwrite", "onedrive.appfolder", "wl.offline_access" };
      }
    };
    IClientConfig config = DefaultClientConfig.createWithAuthenticator(msaAuthenticator);
    config.getLogger().setLoggingLevel(LoggerLevel.Debug);
    return config;
  }
  
  public static void oneDriveSignOut()
  {
    // Acts only when a client is held; a successful logout empties the shared holder. The holder
    // itself must already exist, which initAppSettings ensures.
    if (oneDriveClient.get() != null) {
      oneDriveClient.get().getAuthenticator().logout(new ICallback<Void>()
      {
        public void success(Void result)
        {
          AlroLiaApp.oneDriveClient.set(null);
        }
        
        public void failure(ClientException ex) {}
      });
    }
  }
  
  public static void boxSignOut()
  {
    if (boxSession != null) {
      boxSession.logout();
    }
  }
  
  /**
   * initAppSettings creates this holder once; login success stores the client and sign-out clears
   * it, so get() returning null means there is no OneDrive session, which SplashScreen checks.
   */
  public static AtomicReference<IOneDriveClient> oneDriveClient;
  
  public static synchronized IOneDriveClient getOneDriveClient()
  {
    return oneDriveClient.get();
  }
  
  /**
   * Replaces the holder itself, so code keeping the previous reference misses later logins.
   */
  public static void setOneDriveClient(AtomicReference<IOneDriveClient> newOneDriveClient)
  {
    oneDriveClient = newOneDriveClient;
  }
  
  /**
   * Only one login runs at a time: a call made while one is pending returns at once and its
   * onedriveCallback is never invoked. For example, if two screens call this back to back, only
   * the first hears onAuthComplete or onAuthFailure.
   */
  public static synchronized void createOneDriveClient(final Activity activity, final OnLoginFinished onedriveCallback)
  {
    final OneDriveUtil oneDriveUtil = new OneDriveUtil();
    DefaultCallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity)
    {
      public void success(IOneDriveClient result)
      {
        AlroLiaApp.oneDriveClient.set(result);
        // The client is stored and its access token persisted before the caller is notified.
        oneDriveUtil.storeTokens(activity, result.getAuthenticator().getAccountInfo().getAccessToken());
        if (onedriveCallback != null) {
          onedriveCallback.onAuthComplete();
        }
        // Cleared only after the caller's handler returns, so a login requested from inside
        // onAuthComplete is ignored.
        AlroLiaApp.onedriveLoginProcess = false;
      }
      
      public void failure(ClientException error)
      {
        if (onedriveCallback != null) {
          onedriveCallback.onAuthFailure();
        }
        AlroLiaApp.onedriveLoginProcess = false;
      }
    };
    // Only one login flow at a time
    if (!onedriveLoginProcess)
    {
      onedriveLoginProcess = true;
      new OneDriveClient.Builder().fromConfig(createConfig()).loginAndBuildClient(activity, callback);
    }
  }
  
  /**
   * Built once, on the application context and tied to no activity's lifecycle (callers connect
   * it); later fragments get that same client. gso must already be set, which initAppSettings does.
   */
  public static GoogleApiClient getGoogleApiClient(final Fragment fragment)
  {
    if (googleApiClient == null) {
      final Context context = fragment.getActivity().getApplicationContext();
      googleApiClient = new GoogleApiClient.Builder(context).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
      {
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
        {
          Toast.makeText(context, R.string.boxsdk_error_network_connection, Toast.LENGTH_LONG).show();
        }
      }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }
    return googleApiClient;
  }
  
  public static EndpointsInterface getApiService()
  {
    // A missing service triggers a full initAppSettings run, which also repeats GCM registration
    // and the premium reload.
    if (apiService == null) {
      initAppSettings();
    }
    return apiService;
  }
  
  /**
   * Firebase requires setPersistenceEnabled before any other use of the database instance, and
   * initAppSettings reads database references, so persistence is enabled first.
   */
  public void onCreate()
  {
    super.onCreate();
    FirebaseAuth newFirebaseAuth = FirebaseAuth.getInstance();
    setFirebaseAuth(newFirebaseAuth);
    FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    initAppSettings();
    
    chromebook = getApplicationContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
  }
  
  public static void initAppSettings()
  {
    // Taking the context from the default Firebase app lets this static method run without a
    // parameter, but only after Firebase is initialised.
    Context context = FirebaseDatabase.getInstance().getApp().getApplicationContext();
    Realm.init(context);
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    // The system property alrolia.api.url overrides BASE_URL when set; Retrofit requires the base
    // URL to end in a slash.
    Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("alrolia.api.url", BASE_URL)).addConverterFactory(GsonConverterFactory.create(gson)).build();
    EndpointsInterface apiService = retrofit.create(EndpointsInterface.class);
    setApiService(apiService);
    
    // Requests an ID token and a server auth code for the same web client id, without forcing
    // refresh-token consent. It also asks for the Drive app-data, profile and plus.me scopes plus
    // the basic profile, account id and email.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(context.getString(R.string.default_web_client_id)).requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).requestScopes(new Scope("profile")).requestScopes(new Scope("https://www.googleapis.com/auth/plus.me")).requestServerAuthCode(context.getString(R.string.default_web_client_id), false).requestProfile().requestId().requestEmail().build();
    setGso(gso);
    
    // On a schema change the Realm file is deleted instead of migrated, so its local data is lost.
    RealmConfiguration realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
    Realm.setDefaultConfiguration(realmConfig);
    
    BCInitiate bcInitiate = new BCInitiate();
    BoxSession boxSession = bcInitiate.getSession(context);
    setBcInitiate(bcInitiate);
    setBoxSession(boxSession);
    // Created only on the first run, so a later initAppSettings call keeps any client a login
    // already stored.
    if (AlroLiaApp.oneDriveClient == null)
    {
      AtomicReference<IOneDriveClient> oneDriveClient = new AtomicReference<>();
      setOneDriveClient(oneDriveClient);
    }
    // The file database is opened only to run its upgrade step and is then closed again.
    FileListDataSource dataSource = new FileListDataSource(FirebaseDatabase.getInstance().getReference().getDatabase().getApp().getApplicationContext());
    dataSource.open();
    dataSource.upgradeDB();
    dataSource.close();
    
    registerDevice(context);
    
    verifyPremiumMembership(context);
  }
  
  /**
   * Calls the delegate's completion method directly with a null result, passing the plain account
   * mail from AccountUtil.
   */
  private static void registerDevice(Context context)
  {
    GcmUtilities gcmUtil = new GcmUtilities();
    String accountName = AccountUtil.obtainPlainMail(context);
    RegisterGcmDelegate rgd = new RegisterGcmDelegate(context, gcmUtil, accountName);
    rgd.taskCompletionResult(null);
  }
  
  /**
   * Resets all three premium flags to false, then sets each to true only if PrefsAccessor reports
   * it. If only the first is stored, the other two end false even if they were true before.
   */
  private static void verifyPremiumMembership(Context context)
  {
    PremiumData.getInstance().setIsPremiumUser("alrolia_premium_893", false);
    PremiumData.getInstance().setIsPremiumUser("alrolia_fourth_cloud_345", false);
    PremiumData.getInstance().setIsPremiumUser("alrolia_super_premium_936", false);
    if (PrefsAccessor.isPremiumUser(context, "alrolia_premium_893")) {
      PremiumData.getInstance().setIsPremiumUser("alrolia_premium_893", true);
    }
    if (PrefsAccessor.isPremiumUser(context, "alrolia_fourth_cloud_345")) {
      PremiumData.getInstance().setIsPremiumUser("alrolia_fourth_cloud_345", true);
    }
    if (PrefsAccessor.isPremiumUser(context, "alrolia_super_premium_936")) {
      PremiumData.getInstance().setIsPremiumUser("alrolia_super_premium_936", true);
    }
  }
}

/* Stand-in for Firebase Cloud Messaging (only AndroidX-era versions are served): the base of the app's
 * messaging service, and the in-process delivery of data messages to it (deliver). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    private static final String TAG = "FirebaseMessaging";
    private static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }

    /**
     * Stand-in hook (no such method in Firebase; what the FCM servers do): delivers a data message to this
     * process's app if token is FirebaseInstanceId.getInstance().getToken(), else drops it. The app's service
     * for "com.google.firebase.MESSAGING_EVENT" is made, attached to the application context, and gets
     * onCreate, onMessageReceived and onDestroy on the main looper. Called by the backend and Functions stand-ins.
     */
    public static void deliver(String token, Map<String, String> data) {
        if (token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            Log.i(TAG, "message for another device dropped");
            return;
        }
        final Context context = FirebaseApp.getInstance().getApplicationContext();
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service for " + ACTION + ": message dropped");
            return;
        }
        final String serviceClass = services.get(0).serviceInfo.name;
        final RemoteMessage message = new RemoteMessage(new HashMap<>(data));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseMessagingService service;
                try {
                    service = (FirebaseMessagingService) Class.forName(serviceClass, true, context.getClassLoader()).newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Log.e(TAG, "cannot create " + serviceClass, e);
                    return;
                }
                service.attach(context);
                service.onCreate();
                try {
                    service.onMessageReceived(message);
                } finally {
                    service.onDestroy();
                }
            }
        });
    }
}

/* Stand-in for FirebaseApp (firebase-common: only AndroidX-era versions are served). It only hands out the
 * Android application context, found through ActivityThread.currentApplication(). */
package com.google.firebase;

import android.content.Context;

import java.lang.reflect.Method;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private static Context lastContext;

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    /** The running process's Application (looked up on every call, so a new Robolectric application is seen). */
    public Context getApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getMethod("currentApplication");
            Context app = (Context) current.invoke(null);
            if (app != null) {
                lastContext = app;
            }
        } catch (ReflectiveOperationException e) {
            // keep the last known context
        }
        return lastContext;
    }
}

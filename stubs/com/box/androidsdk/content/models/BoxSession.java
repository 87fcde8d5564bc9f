/* Stand-in for the Box Android SDK session (not served): signs in at once, without UI, with the stand-in user. */
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.standin.BoxStore;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The sign-in is kept in the device's preferences, so every session of the app sees it. authenticate signs in
 * the user of system property "alrolia.standin.box.account" (default "box-user@example.com") when no one is
 * signed in; listeners are called on the main looper.
 */
public class BoxSession {
    private static final String PREFS = "box-standin-session";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CREATED = 0;
    private static final int FAILED = 1;
    private static final int LOGGED_OUT = 2;

    private final Context context;
    private BoxAuthentication.AuthListener listener;

    /** A session of the last signed-in user, if any. */
    public BoxSession(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    /** Signs in at once unless signed in; the client id and secret of BoxConfig must be set. */
    public FutureTask<BoxSession> authenticate(Context context) {
        final BoxException error;
        if (isEmpty(BoxConfig.CLIENT_ID) || isEmpty(BoxConfig.CLIENT_SECRET)) {
            error = new BoxException("BoxConfig.CLIENT_ID and CLIENT_SECRET must be set");
            notifyListener(FAILED, getAuthInfo(), error);
        } else {
            error = null;
            SharedPreferences prefs = prefs();
            if (prefs.getString("login", null) == null) {
                String login = System.getProperty("alrolia.standin.box.account", "box-user@example.com");
                prefs.edit().putString("login", login).putString("access", token())
                        .putString("refresh", token()).commit();
                log("signed in " + login);
            }
            notifyListener(CREATED, getAuthInfo(), null);
        }
        FutureTask<BoxSession> task = new FutureTask<>(new Callable<BoxSession>() {
            @Override
            public BoxSession call() throws BoxException {
                if (error != null) {
                    throw error;
                }
                return BoxSession.this;
            }
        });
        task.run();
        return task;
    }

    /** The signed-in user, with the space its files use now; null when signed out. */
    public BoxUser getUser() {
        String login = prefs().getString("login", null);
        if (login == null) {
            return null;
        }
        long used = 0;
        try {
            used = new BoxStore(login).used();
        } catch (IOException e) {
            Log.w("BoxSession", "space used unknown", e);
        }
        return new BoxUser(String.valueOf(login.hashCode() & 0x7fffffff), login, BoxStore.TOTAL, used);
    }

    /** Tokens and user of the session (null values when signed out). */
    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        SharedPreferences prefs = prefs();
        return new BoxAuthentication.BoxAuthenticationInfo(prefs.getString("access", null),
                prefs.getString("refresh", null), getUser());
    }

    /** Signs out and tells the listener. */
    public void logout() {
        BoxAuthentication.BoxAuthenticationInfo info = getAuthInfo();
        prefs().edit().clear().commit();
        log("signed out");
        notifyListener(LOGGED_OUT, info, null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void notifyListener(final int event, final BoxAuthentication.BoxAuthenticationInfo info,
            final Exception ex) {
        final BoxAuthentication.AuthListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (event == CREATED) {
                    l.onAuthCreated(info);
                } else if (event == FAILED) {
                    l.onAuthFailure(info, ex);
                } else {
                    l.onLoggedOut(info, ex);
                }
            }
        });
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void log(String message) {
        if (BoxConfig.IS_LOG_ENABLED) {
            Log.d("BoxSession", message);
        }
    }
}

package com.alrolia.boxcloud;

import android.content.Context;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.models.BoxSession;

/**
 * Configures the Box SDK with the app's client and keeps the one Box session of the app.
 */
public class BCInitiate {

    private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    private static final String REDIRECT_URL = "https://app.alrolia.com/box";

    private BoxSession session;

    /**
     * The session restores a previous sign-in; signing in is left to BoxCloudLoginHandler.
     */
    public BoxSession getSession(Context context) {
        if (session == null) {
            BoxConfig.CLIENT_ID = CLIENT_ID;
            BoxConfig.CLIENT_SECRET = CLIENT_SECRET;
            BoxConfig.REDIRECT_URL = REDIRECT_URL;
            session = new BoxSession(context);
        }
        return session;
    }
}

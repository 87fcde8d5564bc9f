/* Stand-in for the Box Android SDK configuration (not served): the app's Box client settings. */
package com.box.androidsdk.content;

public class BoxConfig {
    /** Client id and secret of the app; the stand-in session signs in only when both are set. */
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
    public static boolean IS_LOG_ENABLED = false;

    private BoxConfig() {
    }
}

package com.alrolia.onedrive;

/**
 * The app's OneDrive (MSA) client.
 */
public class OneDriveConstants {

    public static final String CLIENT_ID = OneDriveUtil.CLIENT_ID;
}

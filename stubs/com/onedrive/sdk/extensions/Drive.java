/* Stand-in for the OneDrive SDK (not served): a drive. */
package com.onedrive.sdk.extensions;

public class Drive {
    public String id;
    public Quota quota;
}

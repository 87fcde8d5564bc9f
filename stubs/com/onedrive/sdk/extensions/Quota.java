/* Stand-in for the OneDrive SDK (not served): a drive's storage quota in bytes. */
package com.onedrive.sdk.extensions;

public class Quota {
    public Long total;
    public Long used;
    public Long remaining;
}

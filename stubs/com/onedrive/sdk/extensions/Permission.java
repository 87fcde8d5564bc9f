/* Stand-in for the OneDrive SDK (not served): a sharing permission on an item. */
package com.onedrive.sdk.extensions;

public class Permission {
    public String id;
    public SharingLink link;
}

/* Stand-in for the OneDrive SDK (not served): a drive item. */
package com.onedrive.sdk.extensions;

public class Item {
    public String id;
    public String name;
    public Long size;
}

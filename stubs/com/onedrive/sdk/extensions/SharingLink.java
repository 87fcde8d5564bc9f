/* Stand-in for the OneDrive SDK (not served): the link of a sharing permission. */
package com.onedrive.sdk.extensions;

public class SharingLink {
    public String type;
    public String webUrl;
}

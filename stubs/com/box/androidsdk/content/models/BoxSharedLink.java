/* Stand-in for the Box Android SDK (not served): a shared link of a file. */
package com.box.androidsdk.content.models;

public class BoxSharedLink {
    /** Who may use the link. */
    public enum Access {
        OPEN,
        COMPANY,
        COLLABORATORS
    }

    private final String downloadUrl;

    public BoxSharedLink(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** Direct download address, or null when the link does not allow downloads. */
    public String getDownloadURL() {
        return downloadUrl;
    }
}

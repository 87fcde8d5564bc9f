/* Stand-in for the Box Android SDK (not served): result of a file download. */
package com.box.androidsdk.content.models;

public class BoxDownload {
    private final Long contentLength;

    public BoxDownload(long contentLength) {
        this.contentLength = contentLength;
    }

    public Long getContentLength() {
        return contentLength;
    }
}

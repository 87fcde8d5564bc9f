/* Stand-in for the Box Android SDK (not served): a file's information. */
package com.box.androidsdk.content.models;

public class BoxFile {
    private final String id;
    private final String name;
    private final BoxSharedLink sharedLink;

    public BoxFile(String id, String name, BoxSharedLink sharedLink) {
        this.id = id;
        this.name = name;
        this.sharedLink = sharedLink;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The file's shared link, or null if the request did not make one. */
    public BoxSharedLink getSharedLink() {
        return sharedLink;
    }
}

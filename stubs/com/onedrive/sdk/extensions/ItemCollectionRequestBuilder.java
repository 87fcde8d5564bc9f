/* Stand-in for the OneDrive SDK (not served): the children of an item. */
package com.onedrive.sdk.extensions;

public class ItemCollectionRequestBuilder {
    private final OneDriveClient client;
    private final ItemRequestBuilder parent;

    ItemCollectionRequestBuilder(OneDriveClient client, ItemRequestBuilder parent) {
        this.client = client;
        this.parent = parent;
    }

    /** A child by its path segment, i.e. its name (an upload creates it). */
    public ItemRequestBuilder byId(String id) {
        return new ItemRequestBuilder(client, parent, id);
    }
}

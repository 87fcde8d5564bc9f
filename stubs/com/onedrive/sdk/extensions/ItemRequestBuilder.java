/* Stand-in for the OneDrive SDK (not served): addresses an item by id, or by name below a parent item. */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.standin.OneDriveStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ItemRequestBuilder {
    final OneDriveClient client;
    /** Null when {@link #key} is an item id; else key is a child name of this parent. */
    final ItemRequestBuilder parent;
    final String key;

    ItemRequestBuilder(OneDriveClient client, ItemRequestBuilder parent, String key) {
        this.client = client;
        this.parent = parent;
        this.key = key;
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(client, this);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(this);
    }

    /** A sharing link of the given type ("view" or "edit"). */
    public CreateLinkRequestBuilder getCreateLink(String type) {
        return new CreateLinkRequestBuilder(this, type);
    }

    /** The item's id; throws FileNotFoundException if a child addressed by name does not exist. */
    String resolveId(OneDriveStore store) throws IOException {
        if (parent == null) {
            return key;
        }
        String id = store.findChild(parent.resolveId(store), key);
        if (id == null) {
            throw new FileNotFoundException("No item " + key);
        }
        return id;
    }
}

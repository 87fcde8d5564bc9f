/* Stand-in for the OneDrive SDK (not served): creates a sharing link on an item. */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.standin.OneDriveLinks;
import com.onedrive.sdk.standin.OneDriveStore;

import java.io.IOException;

public class CreateLinkRequest {
    private final ItemRequestBuilder item;
    private final String type;

    CreateLinkRequest(ItemRequestBuilder item, String type) {
        this.item = item;
        this.type = type;
    }

    /** Shares the item; the link's webUrl serves its content (see OneDriveLinks). */
    public Permission post() throws ClientException {
        OneDriveStore store = item.client.store("POST createLink");
        String id;
        try {
            id = item.resolveId(store);
            store.share(id, type);
        } catch (IOException e) {
            throw new ClientException("Creating a link failed: " + e.getMessage(), e);
        }
        Permission permission = new Permission();
        permission.id = type + "!" + id;
        permission.link = new SharingLink();
        permission.link.type = type;
        permission.link.webUrl = OneDriveLinks.webUrl(store.getAccount(), id);
        return permission;
    }
}

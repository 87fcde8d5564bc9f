/* Stand-in for the OneDrive SDK (not served): uploads or downloads an item's content (synchronously, callback in the calling thread). */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.standin.OneDriveStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ItemStreamRequest {
    private final ItemRequestBuilder item;

    ItemStreamRequest(ItemRequestBuilder item) {
        this.item = item;
    }

    /** Stores the content (creating a child addressed by name) and reports the item. */
    public void put(byte[] content, IProgressCallback<Item> callback) {
        Item result = new Item();
        try {
            OneDriveStore store = item.client.store("PUT content");
            if (item.parent != null) {
                result.id = store.put(item.parent.resolveId(store), item.key, content);
            } else {
                result.id = item.key;
                store.write(item.key, content);
            }
            result.name = store.getName(result.id);
            result.size = (long) content.length;
        } catch (IOException e) {
            callback.failure(new ClientException("Upload failed: " + e.getMessage(), e));
            return;
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        // The OneDrive SDK reports progress as the bytes are sent; this stub calls progress once,
        // after storing, with current equal to max.
        callback.progress(content.length, content.length);
        callback.success(result);
    }

    /** Reads the item's content. */
    public void get(ICallback<InputStream> callback) {
        byte[] content;
        try {
            OneDriveStore store = item.client.store("GET content");
            content = store.read(item.resolveId(store));
        } catch (IOException e) {
            callback.failure(new ClientException("Download failed: " + e.getMessage(), e));
            return;
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(new ByteArrayInputStream(content));
    }
}

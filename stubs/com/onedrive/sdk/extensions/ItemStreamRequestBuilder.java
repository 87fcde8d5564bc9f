/* Stand-in for the OneDrive SDK (not served): the content of an item. */
package com.onedrive.sdk.extensions;

public class ItemStreamRequestBuilder {
    private final ItemRequestBuilder item;

    ItemStreamRequestBuilder(ItemRequestBuilder item) {
        this.item = item;
    }

    public ItemStreamRequest buildRequest() {
        return new ItemStreamRequest(item);
    }
}

/* Stand-in for the OneDrive SDK (not served): builds a create-link request. */
package com.onedrive.sdk.extensions;

public class CreateLinkRequestBuilder {
    private final ItemRequestBuilder item;
    private final String type;

    CreateLinkRequestBuilder(ItemRequestBuilder item, String type) {
        this.item = item;
        this.type = type;
    }

    public CreateLinkRequest buildRequest() {
        return new CreateLinkRequest(item, type);
    }
}

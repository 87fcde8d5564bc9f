/* Stand-in for the OneDrive SDK (not served): builds requests on the user's drive. */
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {
    private final OneDriveClient client;

    DriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public DriveRequest buildRequest() {
        return new DriveRequest(client);
    }

    /** An item by id ("root" is the drive's root folder). */
    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(client, null, id);
    }
}

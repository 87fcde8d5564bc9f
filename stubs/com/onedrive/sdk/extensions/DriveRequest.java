/* Stand-in for the OneDrive SDK (not served): reads the drive and its quota. */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.standin.OneDriveStore;

import java.io.IOException;
import java.util.Locale;

public class DriveRequest {
    private final OneDriveClient client;

    DriveRequest(OneDriveClient client) {
        this.client = client;
    }

    /** The drive, with the quota computed from the stored items. */
    public Drive get() throws ClientException {
        OneDriveStore store = client.store("GET drive");
        Drive drive = new Drive();
        drive.id = String.format(Locale.ROOT, "%016x", store.getAccount().hashCode() & 0xffffffffL);
        drive.quota = new Quota();
        drive.quota.total = OneDriveStore.TOTAL;
        try {
            drive.quota.used = store.used();
        } catch (IOException e) {
            throw new ClientException("Reading the drive failed", e);
        }
        drive.quota.remaining = drive.quota.total - drive.quota.used;
        return drive;
    }
}

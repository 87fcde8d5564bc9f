/* Stand-in storage behind the OneDrive SDK stand-in (not served): an account's items as files in a folder. */
package com.onedrive.sdk.standin;

import com.alrolia.standin.CloudItemStore;

import java.io.IOException;
import java.util.Locale;

/**
 * Items of one account under {@code <alrolia.standin.dir>/onedrive/<account>/} (see CloudItemStore): ids look like
 * {@code <16 hex digits>!<number>}, a sharing link's kind is its type ("view", "edit").
 */
public final class OneDriveStore extends CloudItemStore {
    /** Fixed allocation of every account: 5 GB. */
    public static final long TOTAL = 5L * 1024 * 1024 * 1024;

    public OneDriveStore(String account) {
        super("onedrive", account);
    }

    @Override
    protected String newId(int itemCount) {
        return String.format(Locale.ROOT, "%016X!%d", RANDOM.nextLong(), 101 + itemCount);
    }

    public boolean isShared(String id) throws IOException {
        return getLink(id) != null;
    }
}

/* Stand-in storage behind the Box SDK stand-in (not served): an account's files as files in a folder. */
package com.box.androidsdk.content.standin;

import com.alrolia.standin.CloudItemStore;

/**
 * Items of one account under {@code <alrolia.standin.dir>/box/<account>/} (see CloudItemStore): ids are 12-digit
 * numbers, a shared link's kind is its access ("open", "company", "collaborators").
 */
public final class BoxStore extends CloudItemStore {
    /** Fixed allocation of every account: 10 GB. */
    public static final long TOTAL = 10L * 1024 * 1024 * 1024;

    public BoxStore(String account) {
        super("box", account);
    }

    @Override
    protected String newId(int itemCount) {
        return String.valueOf(100000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000L);
    }
}

/* Stand-in for the OneDrive SDK (not served): sign-in and sign-out of a client. */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator {
    /** The signed-in account, or null when signed out. */
    IAccountInfo getAccountInfo();

    void logout(ICallback<Void> callback);
}

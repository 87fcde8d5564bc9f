/* Stand-in for the OneDrive SDK (not served): the signed-in account. */
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    String getAccessToken();

    /** Stand-in: e-mail of the signed-in account (names its folder of stored items). */
    String getAccountName();
}

/* Stand-in for the OneDrive SDK (not served): unchecked error of a client call. */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the OneDrive SDK (not served): logging levels. */
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error,
    Debug
}

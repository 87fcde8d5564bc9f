/* Stand-in for the OneDrive SDK (not served): the client's logger. */
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);

    LoggerLevel getLoggingLevel();

    void logDebug(String message);
}

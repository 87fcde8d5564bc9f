/* Stand-in for the OneDrive SDK (not served): configuration holding an authenticator and a logger. */
package com.onedrive.sdk.core;

import android.util.Log;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;

/**
 * Keeps the given authenticator and a logger that starts at Error level and writes debug messages
 * to the Android log under "OneDriveSDK" only while its level is Debug.
 */
public class DefaultClientConfig implements IClientConfig {
    private final IAuthenticator authenticator;
    private final ILogger logger = new ILogger() {
        private LoggerLevel level = LoggerLevel.Error;

        @Override
        public void setLoggingLevel(LoggerLevel level) {
            this.level = level;
        }

        @Override
        public LoggerLevel getLoggingLevel() {
            return level;
        }

        @Override
        public void logDebug(String message) {
            if (level == LoggerLevel.Debug) {
                Log.d("OneDriveSDK", message);
            }
        }
    };

    private DefaultClientConfig(IAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}

package com.alrolia.model;

/**
 * Request body registering this device's push token with the backend:
 * {"idtoken": "...", "registrationId": "...", "platform": "android"}.
 */
public class RegisterDevice {

    private final String idtoken;
    private final String registrationId;
    private final String platform = "android";

    public RegisterDevice(String idToken, String registrationId) {
        this.idtoken = idToken;
        this.registrationId = registrationId;
    }

    public String getIdtoken() {
        return idtoken;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getPlatform() {
        return platform;
    }
}

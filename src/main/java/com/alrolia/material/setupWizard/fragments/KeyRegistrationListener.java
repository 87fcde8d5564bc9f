package com.alrolia.material.setupWizard.fragments;

/**
 * Listener to be notified when key registration has finished.
 */
public interface KeyRegistrationListener {
    void registrationFinished(boolean success);
}

/*
 * Reports the outcome of a login: failure or completion.
 */
package com.alrolia.material.cloudConnection.onedrive;

public interface OnLoginFinished
{
    void onAuthFailure();

    void onAuthComplete();
}

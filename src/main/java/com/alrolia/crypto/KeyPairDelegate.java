package com.alrolia.crypto;

import java.security.KeyPair;

/**
 * Receives the key pair a GenerateKeyPairTask produced (null when generation failed).
 */
public interface KeyPairDelegate
{
    void taskCompletionResult(KeyPair keyPair);
}

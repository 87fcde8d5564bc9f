/*
 * Callback interface that delivers a single String result to its implementer.
 */
package com.alrolia.async;

public interface DecryptionCompletedInterface {
	public void taskCompletionResult(String result);
}

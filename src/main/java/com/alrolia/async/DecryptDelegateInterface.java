/*
 * Callback that MergeTask uses to hand back the CryptoParams of a merged file.
 */
package com.alrolia.async;

import com.alrolia.crypto.CryptoParams;

public interface DecryptDelegateInterface {
	public void taskCompletionResult(CryptoParams cres);
}

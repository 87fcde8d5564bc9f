/*
 * Pairs a clear-text account name with a registration id for GetPublicKeyTask. The task hashes the
 * account name before sending both as query parameters.
 */
package com.alrolia.async;

/**
 * Simple container class for transferring necessary 
 * information to GetPublicKeyTask 
 * 
 *
 */
public class GetPublicKeyParam {

	private String accountName;
	private String regId;
	
	public GetPublicKeyParam(String accName, String regId){
		this.accountName = accName;
		this.regId = regId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

}

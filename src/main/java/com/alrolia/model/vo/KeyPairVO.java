package com.alrolia.model.vo;

import java.security.PrivateKey;

/**
 * A key pair of the old, database-kept kind: its row id, account e-mail and private key.
 */
public class KeyPairVO {

    private long id;
    private String email;
    private PrivateKey privateKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}

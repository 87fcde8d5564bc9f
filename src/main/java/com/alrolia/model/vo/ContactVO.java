package com.alrolia.model.vo;

/**
 * A contact of the legacy contact list with the public key that was found for it.
 */
public class ContactVO {

    public long id;
    public String name;
    public String email;
    public String publicKey;
}

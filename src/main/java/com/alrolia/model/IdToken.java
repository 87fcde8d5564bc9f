package com.alrolia.model;

/**
 * Request body carrying the Firebase ID token: {"idtoken": "..."}.
 */
public class IdToken {

    private final String idtoken;

    public IdToken(String idtoken) {
        this.idtoken = idtoken;
    }

    public String getIdtoken() {
        return idtoken;
    }
}

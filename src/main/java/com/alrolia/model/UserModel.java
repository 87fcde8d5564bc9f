package com.alrolia.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user as the wizard records it: e-mail and how they signed in ("GOOGLE" or
 * "FIREBASE").
 */
public class UserModel extends RealmObject {

    @PrimaryKey
    private String email;
    private String userType;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}

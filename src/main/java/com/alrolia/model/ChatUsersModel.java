package com.alrolia.model;

/**
 * A collaborator of a shared file, stored under Chat/<uuid>/users/<n>: the e-mail encrypted with
 * the file's key and when it was added (milliseconds).
 */
public class ChatUsersModel {

    private String user;
    private String timestamp;

    public ChatUsersModel() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}

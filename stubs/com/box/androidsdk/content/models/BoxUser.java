/* Stand-in for the Box Android SDK (not served): a Box user with the space of the account. */
package com.box.androidsdk.content.models;

public class BoxUser {
    private final String id;
    private final String login;
    private final Long spaceAmount;
    private final Long spaceUsed;

    public BoxUser(String id, String login, long spaceAmount, long spaceUsed) {
        this.id = id;
        this.login = login;
        this.spaceAmount = spaceAmount;
        this.spaceUsed = spaceUsed;
    }

    public String getId() {
        return id;
    }

    /** The user's e-mail address. */
    public String getLogin() {
        return login;
    }

    /** Bytes allocated to the account. */
    public Long getSpaceAmount() {
        return spaceAmount;
    }

    /** Bytes used by the account's files. */
    public Long getSpaceUsed() {
        return spaceUsed;
    }
}

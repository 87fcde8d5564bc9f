package com.alrolia.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * How many chat messages of a file the user has seen, keyed by the file's uuid.
 */
public class ChatReadMessages extends RealmObject {

    @PrimaryKey
    private String uuid;
    private int readCount;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
}

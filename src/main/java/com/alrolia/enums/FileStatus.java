/*
 * Enumerates the file status constants. getName returns exactly the declared constant name, the
 * same string as name().
 */
package com.alrolia.enums;

import java.io.Serializable;

public enum FileStatus implements Serializable{
    CLEARED,
    ENCRYPTED,
    SHARED,
    SHARING,
    ENCRYPTING,
    DECRYPTING,
    BEAMING,
    ERROR,
    FileStatus,
    CREATED;


    public String getName(){
        return this.name();
    }



}

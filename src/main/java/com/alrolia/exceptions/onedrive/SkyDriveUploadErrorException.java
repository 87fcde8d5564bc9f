/*
 * A checked exception for OneDrive upload failures, with or without a message. AUTH_ERROR holds
 * the text to use when no session exists.
 */
package com.alrolia.exceptions.onedrive;

public class SkyDriveUploadErrorException extends Exception {
    public static String AUTH_ERROR = "No valid Onedrive Session could be found, are you logged in?";

    public SkyDriveUploadErrorException(){

    }

    public SkyDriveUploadErrorException(String string){
        super(string);
    }
}

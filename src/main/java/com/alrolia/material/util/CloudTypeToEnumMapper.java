package com.alrolia.material.util;

import com.alrolia.material.util.enums.Clouds;

public class CloudTypeToEnumMapper {

    /**
     * The cloud of a split's cloudType; null for an unknown type.
     */
    public static Clouds mapCloud(String cloudType) {
        if (cloudType == null) {
            return null;
        }
        switch (cloudType) {
            case "googleDrive":
                return Clouds.GOOGLE_DRIVE;
            case "dropBox":
                return Clouds.DROPBOX;
            case "skydrive":
                return Clouds.ONEDRIVE;
            case "boxCloud":
                return Clouds.BOXCLOUD;
            default:
                return null;
        }
    }
}

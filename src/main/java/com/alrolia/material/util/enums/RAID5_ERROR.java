package com.alrolia.material.util.enums;

/**
 * Outcome of a RAID 5 split or merge.
 */
public enum RAID5_ERROR {
    RAID5_SPLIT_SUCCESS,
    RAID5_MERGE_SUCCESS,
    RAID5_ERROR_READ_FAIL,
    RAID5_ERROR_WRITE_FAIL,
    RAID5_ERROR_FILE_NOT_EXIST
}

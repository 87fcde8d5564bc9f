package com.alrolia.model.vo;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * One part of a file: where it lies locally (split) and in which cloud (cloudType, cloudLink).
 */
public class SplitVO {

    /** Orders splits by their number, the order in which they are merged. */
    public static final Comparator<SplitVO> COMPARATOR = new Comparator<SplitVO>() {
        @Override
        public int compare(SplitVO lhs, SplitVO rhs) {
            return lhs.splitNumber < rhs.splitNumber ? -1 : (lhs.splitNumber == rhs.splitNumber ? 0 : 1);
        }
    };

    public long id;
    public long file_id;
    public String split;
    public String cloudLink;
    public String cloudType;
    public String uuid;
    public int splitNumber;

    public SplitVO() {
    }

    /**
     * Whether the cloud side of the two splits is the same.
     */
    public boolean equalsCloudSplit(SplitVO other) {
        return other != null
                && splitNumber == other.splitNumber
                && TextUtils.equals(cloudType, other.cloudType)
                && TextUtils.equals(cloudLink, other.cloudLink);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SplitVO && TextUtils.equals(uuid, ((SplitVO) o).uuid) && equalsCloudSplit((SplitVO) o);
    }

    @Override
    public int hashCode() {
        return 31 * splitNumber + (cloudType == null ? 0 : cloudType.hashCode());
    }
}

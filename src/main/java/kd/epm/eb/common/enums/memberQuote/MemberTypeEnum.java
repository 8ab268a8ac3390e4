package kd.epm.eb.common.enums.memberQuote;

/** What a member quote points at. */
public enum MemberTypeEnum {
    DATASET, DIMENSION, MEMBER
}

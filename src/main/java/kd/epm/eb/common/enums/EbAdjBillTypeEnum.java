package kd.epm.eb.common.enums;

/** The adjustment bill type in billtype: classic adjustment or simple (grouped) adjustment. */
public enum EbAdjBillTypeEnum {
    adjust, adjpst;

    public String getNumber() {
        return name();
    }
}

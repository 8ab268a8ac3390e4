/*
 * Lists the outcomes of a revoke check, each with a lookup key, a flag for whether it blocks as an
 * error, and a localized message.
 */
package kd.epm.eb.common.applybill;

import kd.bos.dataentity.resource.ResManager;

/** What CentralAppBillService.getRevokeCheckInfo says about revoking a bill. */
public enum RevokeReportBillTipEnum {
    /**
     * The only case that is not an error, and its message is empty.
     */
    CAN_REVOKE("canrevoke", false, ""),
    AUDITED("audited", true, "审批单已审核，不允许撤销。"),
    APPROVING("approving", true, "审批单已开始审批，不允许撤销。");

    private final String key;
    private final boolean errorTip;
    private final String tip;

    RevokeReportBillTipEnum(String key, boolean errorTip, String tip) {
        this.key = key;
        this.errorTip = errorTip;
        this.tip = tip;
    }

    public String getKey() {
        return key;
    }

    public boolean isErrorTip() {
        return errorTip;
    }

    public String getShowTipMessage() {
        // The resource id is built from the ordinal, so AUDITED looks up
        // RevokeReportBillTipEnum_1, and reordering the constants changes which translation is
        // loaded.
        return ResManager.loadKDString(tip, "RevokeReportBillTipEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Returns null for an unknown key; the constant's key is the receiver of equals, so a null
     * argument also gives null rather than an exception.
     */
    public static RevokeReportBillTipEnum getEnumByKey(String key) {
        for (RevokeReportBillTipEnum tipEnum : values()) {
            if (tipEnum.key.equals(key)) {
                return tipEnum;
            }
        }
        return null;
    }
}

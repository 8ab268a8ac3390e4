/*
 * Gives the stored codes of the central bill types: "1" for the main bill and "3" for the reject
 * bill.
 */
package kd.epm.eb.common.approveBill.Entity;

/** 集中单据类型：eb_approvebill.centralbilltype 与 splitbilltype */
public enum CentralBillType {
    Main("1"), Reject("3");

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

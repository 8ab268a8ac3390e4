/*
 * Maps approval bill statuses to their stored codes: submitted is B, audited C and rejected D.
 */
package kd.epm.eb.common.approveBill.Entity;

/** eb_approvebill.billstatus */
public enum ApproveBillStatus {
    SUBMIT("B"), AUDIT("C"), REJECT("D");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

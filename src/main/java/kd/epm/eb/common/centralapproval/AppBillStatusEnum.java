/*
 * Maps central approval bill statuses to their stored codes and back; there is no constant for
 * code "C".
 */
package kd.epm.eb.common.centralapproval;

/** The status of a central approval bill (eb_centralappbill.billstatus). */
public enum AppBillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDITED("D"), CANCEL("E");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for an unknown code, so "C" matches no status, and equals is called on the
     * constant so a null argument gives null too.
     */
    public static AppBillStatusEnum getByNumber(String number) {
        for (AppBillStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return null;
    }
}

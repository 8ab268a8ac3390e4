package kd.epm.eb.common.enums;

/** The status of an adjustment bill, stored in billstatus as the short number. */
public enum AdjustBillStateEnum {
    SAVE("A"), SUBMIT("B"), PASS("C");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}

package kd.epm.eb.common.applybill;

/** The kind of an apply bill (eb_bgapplybill.billtype). */
public enum ApplyBillType {
    APPLY("1"), COLLECT("2"), REJECT("3"), APPLYREJECT("4"), COLLECTREJECT("5");

    private final String number;

    ApplyBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static ApplyBillType getBillTypeByNumber(String number) {
        for (ApplyBillType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /** An apply bill or its reject bill: bills that hold their own entry data. */
    public static boolean isApplyBill(String number) {
        return APPLY.number.equals(number) || APPLYREJECT.number.equals(number);
    }
}

package kd.epm.eb.common.centralapproval;

/** How far the sub-bills of a main central approval bill are approved (eb_centralappbill.itemstatus). */
public enum AppBillSubStatusEnum {
    PART_APPROVE("1"), FULL_APPROVE("2");

    private final String number;

    AppBillSubStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

package kd.epm.eb.common.applybill;

/** The status of an apply bill (eb_bgapplybill.billstatus); "E" marks an abnormal bill. */
public enum ApplyBillStatusEnum {
    CREATION("A", "暂存"), SUBMIT("B", "已提交");

    private final String number;
    private final String name;

    ApplyBillStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

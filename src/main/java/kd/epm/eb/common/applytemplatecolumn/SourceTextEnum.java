package kd.epm.eb.common.applytemplatecolumn;

/** Where a text column's value comes from. */
public enum SourceTextEnum {
    CentralOrg(1);

    private final int value;

    SourceTextEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

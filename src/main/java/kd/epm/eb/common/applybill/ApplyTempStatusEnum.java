package kd.epm.eb.common.applybill;

/** The state of an apply template; SAVE means it was built or replaced as a whole. */
public enum ApplyTempStatusEnum {
    SAVE(1);

    private final int value;

    ApplyTempStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

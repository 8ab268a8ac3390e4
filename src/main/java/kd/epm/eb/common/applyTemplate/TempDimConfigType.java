package kd.epm.eb.common.applyTemplate;

/** The panel of an apply template where a dimension is placed. */
public enum TempDimConfigType {
    HIDEDIM("hidedim");

    private final String value;

    TempDimConfigType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.epm.eb.common.dataintegration;

/** Where an integration scheme takes its data from: a custom source, the general ledger or consolidation. */
public enum IntegrationSchemeType {
    CUSTOM("custom"), GL("gl"), BCM("bcm");

    private final String val;

    IntegrationSchemeType(String val) {
        this.val = val;
    }

    public static IntegrationSchemeType getTypeByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}

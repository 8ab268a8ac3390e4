package kd.epm.eb.common.dataintegration;

/** How an integration range gets its members; SCHEME: the members set in the scheme. */
public enum DataIntegrationGetValType {
    SCHEME("scheme");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public static DataIntegrationGetValType getTypeByVal(String val) {
        for (DataIntegrationGetValType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Pairs an approval bill id with its central bill type code.
 */
package kd.epm.eb.common.approveBill.Entity;

public class ApproveBillInfo {

    private final Long id;
    private final String centralBillType;

    public ApproveBillInfo(Long id, String centralBillType) {
        this.id = id;
        this.centralBillType = centralBillType;
    }

    public Long getId() {
        return id;
    }

    public boolean isCentralBill() {
        // Null, empty and "0" all mean the bill is not central; any other code, such as "1" or
        // "3", counts as central.
        return centralBillType != null && !centralBillType.isEmpty() && !"0".equals(centralBillType);
    }
}

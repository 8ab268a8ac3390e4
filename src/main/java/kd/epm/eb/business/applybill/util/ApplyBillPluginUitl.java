/*
 * Rolls back cube data written under a bill's number by clearing the cells whose AuditTrail member
 * is that number, unless the bill is one to keep.
 */
package kd.epm.eb.business.applybill.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.cube.OlapCube;

public class ApplyBillPluginUitl {

    /** Removes the cube cells a collect or reject bill wrote, except those of the bills to keep. */
    public static void rollbackBillData(String billNumber, SchemeAssignDimGroup group, Set<String> keepBillNumbers, Long modelId,
                                        String billType, CentralAppShowInfo showInfo) {
        // A bill in the keep set is left untouched, so its cells survive the rollback.
        if (keepBillNumbers.contains(billNumber)) {
            return;
        }
        // The clear filter holds a single dimension, AuditTrail, whose only member is the bill
        // number.
        Map<String, Set<String>> cells = Collections.singletonMap(SysDimensionEnum.AuditTrail.getNumber(), new HashSet<>(Collections.singleton(billNumber)));
        OlapCube.clear(modelId, cells);
    }
}

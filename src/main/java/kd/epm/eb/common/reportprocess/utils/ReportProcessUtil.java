/*
 * Deletes the eb_reportprocess rows whose ids are in the given set, in one filtered delete call.
 */
package kd.epm.eb.common.reportprocess.utils;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ReportProcessUtil {

    public static void deleteApproveBill(Set<Long> reportProcessIds) {
        DeleteServiceHelper.delete("eb_reportprocess", new QFilter("id", "in", reportProcessIds).toArray());
    }
}

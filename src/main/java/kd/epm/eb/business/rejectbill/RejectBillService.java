/*
 * Deletes reject data for central approval bills through the shared instance from getInstance.
 */
package kd.epm.eb.business.rejectbill;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The reject data of central approval bills: rows of eb_rejectdata {spnumber, model}. */
public class RejectBillService {

    private static final RejectBillService INSTANCE = new RejectBillService();

    public static RejectBillService getInstance() {
        return INSTANCE;
    }

    public void deleteRejectDataBySpNumbers(Set<String> spNumbers, long modelId) {
        // A row is deleted only when its spnumber is in the set and its model also matches.
        DeleteServiceHelper.delete("eb_rejectdata", new QFilter("spnumber", "in", spNumbers).and("model", "=", modelId).toArray());
    }
}

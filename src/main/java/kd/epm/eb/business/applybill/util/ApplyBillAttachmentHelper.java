package kd.epm.eb.business.applybill.util;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** The attachments of central approval bills: rows of eb_approvebillattach {billno, model}. */
public class ApplyBillAttachmentHelper {

    public static void removeApproveBillAttachments(Set<String> approveBillNumbers, long modelId) {
        DeleteServiceHelper.delete("eb_approvebillattach",
                new QFilter("billno", "in", approveBillNumbers).and("model", "=", modelId).toArray());
    }
}

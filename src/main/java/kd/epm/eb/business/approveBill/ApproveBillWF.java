package kd.epm.eb.business.approveBill;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApproveBillWF {

    /** 流程审批记录，业务键为单据ID */
    public boolean hasApproveRecord(Long billId) {
        return QueryServiceHelper.exists("wf_approvalrecord", new QFilter("businesskey", "=", String.valueOf(billId)).toArray());
    }
}

package kd.epm.eb.business.centralapproval;

import kd.epm.eb.common.utils.UserUtils;

/** The central approval bills (eb_centralappbill) of apply and collect bills. */
public class CentralAppBillService {

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }
}

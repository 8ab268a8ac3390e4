/*
 * Overall adjustment service: a singleton that inherits every operation from
 * AbstractAdjustBillService unchanged.
 */
package kd.epm.eb.business.adjust.service;

public class OverallAdjustBillService extends AbstractAdjustBillService {

    private static final OverallAdjustBillService INSTANCE = new OverallAdjustBillService();

    public static OverallAdjustBillService getInstance() {
        return INSTANCE;
    }
}

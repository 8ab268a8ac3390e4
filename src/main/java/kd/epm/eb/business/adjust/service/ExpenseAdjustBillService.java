/*
 * Expense adjustment service: a singleton that inherits every operation from
 * AbstractAdjustBillService unchanged.
 */
package kd.epm.eb.business.adjust.service;

public class ExpenseAdjustBillService extends AbstractAdjustBillService {

    private static final ExpenseAdjustBillService INSTANCE = new ExpenseAdjustBillService();

    public static ExpenseAdjustBillService getInstance() {
        return INSTANCE;
    }
}

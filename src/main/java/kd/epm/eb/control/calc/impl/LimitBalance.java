package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IBudgetBalance;

/** The control balance of a row: its budget less what the combination has executed and occupied. */
public class LimitBalance {

    public BigDecimal calc(IBudgetBalance balance, Object budgetData) {
        if (!(budgetData instanceof BigDecimal) || balance.getBudget() == null || balance.getBalance() == null) {
            return balance.getBalance();
        }
        return ((BigDecimal) budgetData).subtract(balance.getBudget().subtract(balance.getBalance()));
    }
}

package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

public interface IAdjustBillService {

    /** Adds (or with add false takes back) each row's adjustment to its cube cell. */
    void saveBudgetData2Olap(AdjustBill bill, boolean add);

    /** Occupies (or with occupy false releases) what the rows' negative submit values hold back. */
    void saveOccupyData2Olap(AdjustBill bill, boolean occupy);

    /** Per row group: (row index, budget of the row's combination over all audit trails), or the executed amount when the bill asks for actual. */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill);
}

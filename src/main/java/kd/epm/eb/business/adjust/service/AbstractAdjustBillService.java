/*
 * Implements the adjustment operations shared by the expense and overall services, reading and
 * writing cube cells through OlapCube at each row's coordinate. Writes skip rows whose amount
 * would change nothing. The boolean argument picks the sign, so a second call with the opposite
 * flag undoes the first.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.olap.cube.OlapCube;

public abstract class AbstractAdjustBillService implements IAdjustBillService {

    @Override
    public void saveBudgetData2Olap(AdjustBill bill, boolean add) {
        for (AdjustBill.Row row : bill.getRows()) {
            // A zero adjustment is skipped; with add false the same amount is subtracted, undoing
            // an earlier add.
            if (row.adjust.signum() != 0) {
                OlapCube.addValue(bill.getModel().getId(), row.dims, add ? row.adjust : row.adjust.negate());
            }
        }
    }

    @Override
    public void saveOccupyData2Olap(AdjustBill bill, boolean occupy) {
        for (AdjustBill.Row row : bill.getRows()) {
            // Only decreases hold budget back. A submit value of -100 adds 100 to the occupation
            // cell when occupying and -100 when releasing, so the two calls net to zero.
            if (row.submit.signum() < 0) {
                OlapCube.addValue(bill.getModel().getId(), BgControlUtils.withDataType(row.dims, BgControlUtils.OCCUPATION),
                        occupy ? row.submit.negate() : row.submit);
            }
        }
    }

    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill) {
        Map<String, List<Pair<Integer, BigDecimal>>> result = new LinkedHashMap<>();
        for (AdjustBill.Row row : bill.getRows()) {
            Map<String, String> coordinate = new LinkedHashMap<>(row.dims);
            // The copy keeps row.dims intact while AuditTrail is dropped from the lookup
            // coordinate.
            coordinate.remove(SysDimensionEnum.AuditTrail.getNumber());
            if (bill.isActual()) {
                coordinate = BgControlUtils.withDataType(coordinate, BgControlUtils.ACTUAL);
            }
            BigDecimal value = OlapCube.getValue(bill.getModel().getId(), coordinate);
            // Rows without a group share the empty-string key; groups keep first-seen order.
            result.computeIfAbsent(row.group == null ? "" : row.group, k -> new ArrayList<>()).add(new Pair<>(row.index, value));
        }
        return result;
    }
}

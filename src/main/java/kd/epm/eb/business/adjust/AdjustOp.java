package kd.epm.eb.business.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;

/** Submit and take back of adjustment bills. */
public class AdjustOp {

    private static final AdjustOp INSTANCE = new AdjustOp();

    public static AdjustOp get() {
        return INSTANCE;
    }

    /** Records each row's adjustment as its submit value, sets the bills submitted, saves them and occupies what they reduce. */
    public void submit(DynamicObject[] adjusts) {
        for (DynamicObject bill : adjusts) {
            for (DynamicObject row : bill.getDynamicObjectCollection("adjdetailentity")) {
                row.set("submitvalue", row.getBigDecimal("adjustdata"));
            }
            bill.set("billstatus", AdjustBillStateEnum.SUBMIT.getShortNumber());
        }
        SaveServiceHelper.save(adjusts);
        for (DynamicObject bill : adjusts) {
            service(bill).saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, true), true);
        }
    }

    /** Returns the bills to saved, saves them and releases what a submitted one occupied. */
    public void unSubmit(DynamicObject[] adjusts) {
        for (DynamicObject bill : adjusts) {
            if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(bill.getString("billstatus"))) {
                service(bill).saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, true), false);
            }
            bill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        }
        SaveServiceHelper.save(adjusts);
    }

    private static kd.epm.eb.business.adjust.service.IAdjustBillService service(DynamicObject bill) {
        return AdjustHelper.getInstance(AdjustHelper.BGM_BILL.equals(bill.getDataEntityType().getName()) ? AdjustBillEnum.OVERALL : AdjustBillEnum.EXPENSE);
    }
}

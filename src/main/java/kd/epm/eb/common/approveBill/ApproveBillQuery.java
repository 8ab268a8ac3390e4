/*
 * Loads approval bills from eb_approvebill by id through one shared instance, and reduces a loaded
 * bill to its submit dimensions: status, parent organization, source, template ids and report
 * process ids.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;

public class ApproveBillQuery {

    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryBillInfsByIds(Set<Long> ids) {
        // Loads only the listed fields, so getApproveBillSubMitDim relies on bills loaded here or
        // with at least these fields.
        return BusinessDataServiceHelper.load("eb_approvebill",
                "billno,billstatus,eborgid,source,entryentity.tempid,entryentity.reportprocess", new QFilter("id", "in", ids).toArray());
    }

    public ApproveBillSubMitDim getApproveBillSubMitDim(DynamicObject billInfo) {
        List<Long> templateIds = new ArrayList<>();
        List<Long> processIds = new ArrayList<>();
        for (DynamicObject entry : billInfo.getDynamicObjectCollection("entryentity")) {
            // Every entry adds its template id, so repeated templates appear more than once.
            templateIds.add(entry.getLong("tempid.id"));
            // A process id of 0 marks an entry with no report process and is skipped, so
            // processIds can be shorter than templateIds.
            if (entry.getLong("reportprocess.id") != 0L) {
                processIds.add(entry.getLong("reportprocess.id"));
            }
        }
        return new ApproveBillSubMitDim(billInfo.getString("billstatus"), billInfo.getLong("eborgid.parent.id"), billInfo.getLong("source.id"),
                templateIds, processIds);
    }
}

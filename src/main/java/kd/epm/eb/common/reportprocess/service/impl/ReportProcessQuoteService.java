/*
 * Shared singleton that decides whether any of the given report processes is still referenced by
 * the task or report scheme identified by sourceId.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuoteService {

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /** 任务的子任务过程（eb_taskprocess）或报表方案分录（eb_rptscheme.entryentity）仍含报表过程的模板与组织 */
    public boolean checkSchemeOrTaskHasProcessQuote(Set<Long> processIds, ProcessTypeEnum type, long modelId, Long sourceId) {
        if (type == null) {
            return false;
        }
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "template,org", new QFilter("id", "in", processIds).toArray())) {
            // TASK matches both template and org under the task list; any other type checks only
            // the scheme's entry template and ignores org.
            boolean quoted = type == ProcessTypeEnum.TASK
                    ? QueryServiceHelper.exists("eb_taskprocess", new QFilter("task.tasklist", "=", sourceId)
                    .and("template", "=", process.getLong("template")).and("org", "=", process.getLong("org")).toArray())
                    : QueryServiceHelper.exists("eb_rptscheme", new QFilter("id", "=", sourceId)
                    .and("entryentity.template", "=", process.getLong("template")).toArray());
            // Stops at the first referenced process: with processes {1, 2} where 1 is quoted,
            // process 2 is never checked. An empty id set returns false.
            if (quoted) {
                return true;
            }
        }
        return false;
    }
}

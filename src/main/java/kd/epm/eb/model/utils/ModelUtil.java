package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A model's kind is the reporttype of its epm_model row: EB (budget) or BG (business model budget). */
public class ModelUtil {

    public static boolean isEbOrBgModel(Long modelId) {
        String type = reportType(modelId);
        return "EB".equals(type) || "BG".equals(type);
    }

    public static boolean isBGModel(Long modelId) {
        return "BG".equals(reportType(modelId));
    }

    private static String reportType(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("reporttype");
    }
}

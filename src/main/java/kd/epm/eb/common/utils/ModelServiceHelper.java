package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The managers of a model are rows of eb_modelmanager (model, user). */
public class ModelServiceHelper {

    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return QueryServiceHelper.exists("eb_modelmanager",
                new QFilter("model", "=", modelId).and("user", "=", userId).toArray());
    }

    public static boolean isModelManager(long modelId) {
        return isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }
}

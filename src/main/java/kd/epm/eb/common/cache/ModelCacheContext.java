/*
 * The model's data is read from rows of the store, under these entities:
 * epm_dimension (id, number, model); epm_member (id, number, name, model,
 * dimension, optional view: a member with a view belongs to that view only); eb_dataset (id, model, entry
 * "dimensions" whose rows hold a dimension reference).
 */
package kd.epm.eb.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public class ModelCacheContext {

    /** Reads the store afresh on every call, so a run always sees the current rows. */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        return new ModelCacheHelper(modelId);
    }

    private static class ModelCacheHelper implements IModelCacheHelper {
        private final Model model;
        private final Map<String, Dimension> dimensions = new LinkedHashMap<>();

        ModelCacheHelper(Long modelId) {
            model = new Model(modelId);
            for (DynamicObject dim : BusinessDataServiceHelper.load("epm_dimension", "id,number", new QFilter("model", "=", modelId).toArray())) {
                dimensions.put(dim.getString("number"), new Dimension(modelId, dim.getLong("id"), dim.getString("number")));
            }
        }

        @Override
        public Model getModelobj() {
            return model;
        }

        @Override
        public Map<String, Dimension> getDimensionMap() {
            return dimensions;
        }

        @Override
        public Map<String, Dimension> getDimensionMap(Long datasetId) {
            Map<String, Dimension> map = new LinkedHashMap<>();
            DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            if (dataset != null) {
                for (DynamicObject entry : dataset.getDynamicObjectCollection("dimensions")) {
                    long dimId = entry.getLong("dimension");
                    dimensions.values().stream().filter(d -> d.getId() == dimId).forEach(d -> map.put(d.getNumber(), d));
                }
            }
            return map;
        }

        @Override
        public Member getMember(String dimensionNumber, Long viewId, String memberNumber) {
            Dimension dimension = dimensions.get(dimensionNumber);
            return dimension == null ? null : dimension.getMember(viewId == null ? 0L : viewId, memberNumber);
        }
    }
}

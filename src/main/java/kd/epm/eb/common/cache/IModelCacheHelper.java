package kd.epm.eb.common.cache;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public interface IModelCacheHelper {

    Model getModelobj();

    /** Dimension number -> dimension, for the whole model. */
    Map<String, Dimension> getDimensionMap();

    /** Dimension number -> dimension, for the dimensions of the dataset. */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    Member getMember(String dimensionNumber, Long viewId, String memberNumber);
}

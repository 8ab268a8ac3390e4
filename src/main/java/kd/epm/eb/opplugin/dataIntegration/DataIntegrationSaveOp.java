/*
 * Checks each data-integration bill before save and rejects it when its mapping entries are
 * incomplete. The operation registers a nested validator, and that validator walks every data
 * entity in turn. For each entity it checks the dimension-mapping entries first and then the
 * metric-mapping entries. Each kind of failure adds at most one error message to the entity.
 */
package kd.epm.eb.opplugin.dataIntegration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 数据集成
 *
 **/
public class DataIntegrationSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Registering here makes the platform run the validator on the save operation's entities.
        e.addValidator(new DataIntegrationSaveValidator());
    }

    public static class DataIntegrationSaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Both messages are loaded once, before the loop, and shared by every entity.
            String errorMsgForDim = ResManager.loadKDString("维度映射分录有行未选择源字段且未选择指定的维度成员",
                    "DataIntegrationSaveOp_0", "epm-eb-opplugin");
            String errorMsgForMetric = (ResManager.loadKDString("度量映射分录有行未设置必录项。",
                    "DataIntegrationSaveOp_2", "epm-eb-opplugin"));
            for (ExtendedDataEntity entity : this.getDataEntities()) {
                DynamicObject dataEntity = entity.getDataEntity();

                //校验"维度映射"分录
                DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection("dimmapentity");
                for (DynamicObject row : dimMapInfo) {
                    // A row fails only when both the source field and the member are blank;
                    // filling either one is enough.
                    if (StringUtils.isBlank(row.getString("dimsource")) && StringUtils.isBlank(row.getString("dimmember"))) {
                        this.addErrorMessage(entity, errorMsgForDim);
                        // Stopping at the first bad row keeps it to one dimension error per
                        // entity.
                        break;
                    }
                }
                //校验"度量映射"分录
                DynamicObjectCollection metricMapInfo = dataEntity.getDynamicObjectCollection("metricmapentity");
                // An empty metric table gets its own message, and continue skips the row check
                // because there are no rows.
                if (metricMapInfo.size() == 0) {
                    String errorMsgForMetricNull = ResManager.loadKDString("度量映射分录未设置。",
                            "DataIntegrationSaveOp_1", "epm-eb-opplugin");
                    this.addErrorMessage(entity, errorMsgForMetricNull);
                    continue;
                }
                for (DynamicObject row : metricMapInfo) {
                    // Here the rule is stricter: a row fails when either the source or the target
                    // is blank, so "a" with a blank target fails.
                    if (StringUtils.isBlank(row.getString("metricsource")) || StringUtils.isBlank(row.getString("metrictarget"))) {
                        this.addErrorMessage(entity, errorMsgForMetric);
                        break;
                    }
                }
            }
        }
    }
}

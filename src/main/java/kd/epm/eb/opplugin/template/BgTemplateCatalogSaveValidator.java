/*
 * Validates budget template catalogs before save and checks every entity in the batch, joining all
 * of one entity's problems into a single error message. It checks the code format, the length of
 * the name and code once joined to the parent's full name and long number, and whether the code
 * and name are unique within the same model. The uniqueness queries run against the entity named
 * by entityKey, so setEntityKey must be called before validate.
 */
package kd.epm.eb.opplugin.template;

import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

public class BgTemplateCatalogSaveValidator extends AbstractValidator {

    /**
     * Entity used by the existence queries and returned by getEntityKey; null until setEntityKey
     * is called.
     */
    private String entityKey;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dot = dataEntity.getDataEntity();
            Long id =  dot.getLong("id");
            // The model is read without a null check, so each catalog is expected to have one; its
            // id limits both duplicate queries to that model.
            DynamicObject model = (DynamicObject) dot.get("model");
            QFilter numberFilter = new QFilter("number", "=", dot.getString("number"));
            QFilter nameFilter = new QFilter("name", "=", dot.getString("name"));
            QFilter modelFilter = new QFilter("model","=",model.getLong("id"));
            QFilter otherIdFilter = new QFilter("id","!=" ,id);
            StringBuilder msg = new StringBuilder();
            String numberCheck = NumberCheckUtils.checkNumberRule(dot.getString("number"));
            if (StringUtils.isNotEmpty(numberCheck))
                msg.append(numberCheck);
            OrmLocaleValue fullname = (OrmLocaleValue) dot.get("parent.fullname");
            String longnumber = (String) dot.get("parent.longnumber");
            // Every locale of the parent full name is checked. Example: a 250-character parent
            // name plus 1 plus a 6-character name gives 257, which is over 256, so "name too long"
            // is added once and break ends the loop.
            if (fullname != null && fullname.size() > 0) {
                String name = dot.getString("name");
                if (StringUtils.isNotEmpty(name)) {
                    Set<String> keySet = fullname.keySet();
                    for (String s : keySet) {
                        String parentname = fullname.get(s);
                        int length = parentname.length();
                        int fullNameLength = name.length() + length + 1;
                        if (fullNameLength > 256) {
                            msg.append(ResManager.loadKDString("名称超长。", "BgTemplateCatalogSaveValidator_2", "epm-eb-opplugin", new Object[] {}));
                            break;
                        }
                    }
                } else {
                    // An empty name is reported only when the parent has a non-empty full name.
                    msg.append(ResManager.loadKDString("名称不能为空。", "OffsetRuleEditPlugin_2", "epm-eb-formplugin", new Object[] { }));
                }
            }
            if (StringUtils.isNotEmpty(longnumber)) {
                String number = dot.getString("number");
                // The code follows the same rule: parent long number, one extra character and the
                // code must total 256 or fewer.
                int length = number.length() + 1 + longnumber.length();
                if (length > 256) {
                    msg.append(ResManager.loadKDString("编码超长。", "BgTemplateCatalogSaveValidator_3", "epm-eb-opplugin", new Object[] {}));
                }
            }
            // This is true when the same id already stores this code, so the code is unchanged and
            // the duplicate query is skipped.
            boolean isedit = QueryServiceHelper.exists(this.entityKey, new QFilter[] {new QFilter("id", "=", id), numberFilter});
            if(!isedit)
            {
                QFilter[] numberFilters = {numberFilter,modelFilter};
                // Any record in the model with this code counts, with no id exclusion, because the
                // unchanged case was filtered out above.
                boolean numberExists = QueryServiceHelper.exists(this.entityKey, numberFilters);
                if(numberExists)
                {
                    msg.append(ResManager.loadKDString("编码重复。", "BgTemplateCatalogSaveValidator_0", "epm-eb-opplugin", new Object[] { }));
                }
            }
            // The catalog's own id is excluded, so saving again under the same name passes.
            QFilter[] nameFilters = {nameFilter,modelFilter,otherIdFilter};
            boolean nameExists = QueryServiceHelper.exists(this.entityKey, nameFilters);
            if(nameExists)
            {
                msg.append(ResManager.loadKDString("名称重复。", "BgTemplateCatalogSaveValidator_1", "epm-eb-opplugin", new Object[] { }));
            }
            if(msg.length() > 0)
            {
                addErrorMessage(dataEntity,msg.toString());
            }
        }
    }

    @Override
    public String getEntityKey() {
        return this.entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}

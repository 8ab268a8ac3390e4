/*
 * Validates apply-scheme records of entity eb_bgapplyscheme before the operation goes on. It runs
 * the inherited checks first, then a date check and a related-template check on every data entity,
 * and throws KDBizException at the first record that fails. The overridden hooks fill a blank
 * number with a timestamp code and test number and name uniqueness only within the record's own
 * schemelist. A record counts as new when its id is null or zero.
 */
package kd.epm.eb.opplugin.applyscheme;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.opplugin.task.AbstractBgValidator;

/**
 * @Description 申报方案校验
 */
public class ApplySchemeValidator extends AbstractBgValidator {

    /**
     * Later records in the batch are not examined once a check throws, because each check throws
     * on the first offending record.
     */
    @Override
    public void validate() {

        super.validate();

        checkTime();

        checkRefTemplate();
    }

    @Override
    protected void setEntityInfo() {
        // Registers the entity key that checkNumber later reads back through getEntityNumber.
        setEntityNumber("eb_bgapplyscheme");
    }

    /**
     * @Description 检查编码规则
     */
    @Override
    protected String checkNumberRule(DynamicObject obj) {
        // A blank number becomes "BgApplyscheme-" followed by the current milliseconds, so two
        // records filled in the same millisecond get the same code.
        if (null != obj && StringUtils.isEmpty(obj.getString("number"))) {
            obj.set("number", "BgApplyscheme-" + System.currentTimeMillis());
        }

        return super.checkNumberRule(obj);
    }

    /***
     * 判断编码是否重复
     */
    @Override
    protected boolean checkNumber(String entityNumber, DynamicObject obj) {
        // Returns true without querying when there is no entity key or no object.
        if (StringUtils.isEmpty(entityNumber) || null == obj) {
            return true;
        }

        Long id = obj.getLong("id");
        Long taskPackId = obj.getLong("schemelist.id");
        String number = obj.getString("number");

        QFBuilder builder = new QFBuilder();
        // Uniqueness is scoped to the scheme list, so the same number may appear in different
        // lists.
        builder.add(new QFilter("schemelist", "=", taskPackId));
        builder.add(new QFilter("number", "=", number));
        return NumberCheckUtils.checkNumberExist(getEntityNumber(), builder.toArrays(), id);
    }

    /***
     * 
     * @Description 时间校验
     */
    protected void checkTime() {
        DynamicObject task = null;
        String taskId = null;
        Date begin = null;
        Date deadline = null;

        Date currDate = new Date();
        // Truncates now to midnight, so a start date earlier today is not treated as past; for
        // example, begin today at 00:00 against now at 15:30 compares equal to currDate and
        // passes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        currDate = calendar.getTime();

        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            task = data.getDataEntity();
            taskId = task.getString("id");
            begin = task.getDate("begintime");
            deadline = task.getDate("deadline");

            // A new record must have its end on or after its start, and must start today or later.
            if (taskId == null || taskId.equals("0")) {
                if (deadline.compareTo(begin) < 0) {
                    throw new KDBizException(ResManager.loadKDString("结束日期不能小于起始日期", "TaskValidator_1", "epm-eb-opplugin"));
                }

                if (begin.compareTo(currDate) < 0) {
                    throw new KDBizException(ResManager.loadKDString("开始日期不能小于当前日期", "TaskValidator_2", "epm-eb-opplugin"));
                }
            } else {
                // An edited record is rejected only when its new start is before both today and
                // the stored start; with stored day 1, today day 10 and new start day 5, it passes
                // because day 5 is not before day 1.
                Date oldBegin = this.getOldBeginTime(taskId);

                if (begin.compareTo(currDate) < 0 && begin.compareTo(oldBegin) < 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("新开始日期不能同时小于旧开始日期和当前日期", "TaskValidator_0", "epm-eb-opplugin"));
                }
            }
        }
    }

    /***
     * 
     * @Description 获得旧开始时间
     */
    protected Date getOldBeginTime(String taskId) {
        // Reads the saved begintime by id, so the comparison uses the persisted value rather than
        // the edited one; returns null when no row matches.
        DynamicObject oldTask = QueryServiceHelper.queryOne("eb_bgapplyscheme", "id,number,begintime",
                new QFilter[] { new QFilter("id", "=", taskId) });
        if (oldTask != null) {
            return oldTask.getDate("begintime");
        }
        return null;
    }

    /**
     * Returns true when the name is a duplicate within the same scheme list, and throws
     * NullPointerException for a null object or an empty name.
     */
    @Override
    protected boolean checkName(DynamicObject obj) {
        if (obj == null) {
            throw new NullPointerException("dynamic Object is null.");
        }

        Long id = obj.getLong("id");
        Long schemeListId = obj.getLong("schemelist.id");
        String name = obj.getString("name");

        if (StringUtils.isEmpty(name)) {
            throw new NullPointerException("name is null.");
        }

        // false 是没有重复 ,true 是重复
        boolean check = false;
        QFBuilder builder = new QFBuilder();

        // id不为空，是修改状态
        if (id != null && id != 0) {
            builder.add(new QFilter("schemelist", "=", schemeListId));
            builder.add(new QFilter("name", "=", name));
            DynamicObjectCollection result = QueryServiceHelper.query("eb_bgapplyscheme", "id", builder.toArrays());

            if (result == null || result.size() == 0) {
                check = false;
            } else if (result.size() == 1) {
                check = !id.equals(result.get(0).getLong("id"));
            } else {
                check = true;
            }
        }
        // 新增状态
        else {
            // For a new record, any existing row with this name in the list is a duplicate.
            builder.add(new QFilter("schemelist", "=", schemeListId));
            builder.add(new QFilter("name", "=", name));
            check = QueryServiceHelper.exists("eb_bgapplyscheme", builder.toArrays());
        }

        return check;
    }

    /***
     * @Description 校验是否选择的模板
     */
    protected void checkRefTemplate() {
        // Each record needs between 1 and 10 rows in entryentity; zero rows or, for example, 11
        // rows throws.
        DynamicObject task = null;

        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            task = data.getDataEntity();

            if (task.getDynamicObjectCollection("entryentity") == null
                    || task.getDynamicObjectCollection("entryentity").isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择关联申报模板", "ApplySchemeValidator_0", "epm-eb-opplugin"));
            }
            if (task.getDynamicObjectCollection("entryentity").size() > 10) {
                throw new KDBizException(
                        ResManager.loadKDString("最多只能关联10个模板。", "ApplySchemeValidator_1", "epm-eb-opplugin"));
            }
        }

    }
}

/*
 * Builds one balance per asked member combination. The model's control settings are loaded once,
 * and each combination takes the first setting that matches it. A combination without a setting is
 * skipped only when controlledOnly is set. The budget is read from the cube at the combination's
 * coordinate, and the balance subtracts what is used. When a bill's adjust or submit values are
 * passed, their sums under the combination give the check budget and the check balance.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.BgControlSetting;
import kd.epm.eb.control.face.BizModel;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.olap.cube.OlapCube;

/**
 * Budget balances of member combinations (maps dimension number -> member number), read from the cube:
 * balance = budget - executed - occupied (BgControlUtils). A combination is controlled by the first row of
 * eb_bgcontrolsetting (model, bizmodel, settingtype, account, group, beyond) of its model whose bizmodel is empty or
 * the asked one, whose settingtype is one of the asked types and whose account is empty or the combination's.
 */
public class BgControlCallerImpl {

    public static final String SETTING = "eb_bgcontrolsetting";

    /**
     * With no bill values, the check budget and check balance equal the budget and balance.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types, boolean controlledOnly) {
        return queryBalance(modelId, dimList, types, controlledOnly, null, null, null);
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types, boolean controlledOnly, Long bizModelId) {
        return queryBalance(modelId, dimList, types, controlledOnly, bizModelId, null, null);
    }

    /** With the adjust and submit values of a bill, the balance after its adjustment is also given. */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimList, Collection<String> types, boolean controlledOnly,
                                                   Long bizModelId, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        // Loaded once for all combinations. Only these five columns are read, so a match rule on
        // another column needs that column added here.
        List<DynamicObject> settings = QueryServiceHelper.query(SETTING, "bizmodel,settingtype,account,group,beyond",
                new QFilter("model", "=", modelId).toArray());
        BizModel bizModel = new BizModel(BgControlUtils.getUserDefinedDimensions(modelId));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Collection<IBudgetBalance> result = new ArrayList<>();
        for (Map<String, String> dims : dimList) {
            BgControlSetting setting = null;
            for (DynamicObject row : settings) {
                long biz = row.getLong("bizmodel");
                String account = row.getString("account");
                // A row matches on three tests. Its bizmodel is 0, or IDUtils.isNull(bizModelId)
                // holds, or the two are equal. Types is null or empty, or it holds the row's
                // settingtype. The row's account is empty or equals the combination's Account
                // member. The first match wins, so row order decides between overlapping settings.
                if ((biz == 0L || IDUtils.isNull(bizModelId) || biz == bizModelId) && (types == null || types.isEmpty() || types.contains(row.getString("settingtype")))
                        && (StringUtils.isEmpty(account) || account.equals(dims.get(SysDimensionEnum.Account.getNumber())))) {
                    setting = new BgControlSetting(row.getString("settingtype"), row.getString("group"), row.getBoolean("beyond"));
                    break;
                }
            }
            // Uncontrolled combinations still get a balance, with a null setting, unless
            // controlledOnly is set.
            if (setting == null && controlledOnly) {
                continue;
            }
            // Roots and billNumber are dropped, so a root member such as AuditTrail=AuditTrail
            // leaves that dimension open in the cube read.
            Map<String, String> coordinate = BgControlUtils.coordinate(dims);
            BigDecimal budget = OlapCube.getValue(modelId, coordinate);
            // Example: budget 1000, actual 300 and occupied 200 give a balance of 500.
            BigDecimal balance = budget.subtract(BgControlUtils.getUsed(modelId, coordinate));
            // Adjust values are summed with their sign, while submit values count only their
            // negative parts, made positive. Example: adjust -100 and submit -100 give check
            // budget 900 and check balance 500 - 100 + 100 = 500.
            BigDecimal adjust = adjustValueMap == null ? BigDecimal.ZERO : BudgetAdjustCheckUtils.sum(adjustValueMap, dims, false);
            BigDecimal release = submitValueMap == null ? BigDecimal.ZERO : BudgetAdjustCheckUtils.sum(submitValueMap, dims, true);
            result.add(new Balance(dims, modelCache, setting, bizModel, budget, balance, budget.add(adjust), balance.add(adjust).add(release)));
        }
        return result;
    }

    private static class Balance implements IBudgetBalance {

        private final Map<String, String> dims;
        private final IModelCacheHelper modelCache;
        private final BgControlSetting setting;
        private final BizModel bizModel;
        private final BigDecimal budget;
        private final BigDecimal balance;
        private final BigDecimal checkBudget;
        private final BigDecimal checkBalance;

        Balance(Map<String, String> dims, IModelCacheHelper modelCache, BgControlSetting setting, BizModel bizModel, BigDecimal budget, BigDecimal balance,
                BigDecimal checkBudget, BigDecimal checkBalance) {
            this.dims = dims;
            this.modelCache = modelCache;
            this.setting = setting;
            this.bizModel = bizModel;
            this.budget = budget;
            this.balance = balance;
            this.checkBudget = checkBudget;
            this.checkBalance = checkBalance;
        }

        /**
         * The show flag is ignored; every member getter goes through getMember with the
         * dimension's number.
         */
        private Member member(SysDimensionEnum dim) {
            return getMember(true, dim.getNumber());
        }

        public Member getAccount(boolean show) { return member(SysDimensionEnum.Account); }
        public Member getPeriod(boolean show) {
            // Uses Period when the combination has that key, otherwise BudgetPeriod, which may
            // still give null.
            return dims.containsKey(SysDimensionEnum.Period.getNumber()) ? member(SysDimensionEnum.Period) : member(SysDimensionEnum.BudgetPeriod);
        }
        public Member getYear(boolean show) { return member(SysDimensionEnum.Year); }
        public Member getOrgUnit(boolean show) { return member(SysDimensionEnum.Entity); }
        public Member getVersion(boolean show) { return member(SysDimensionEnum.Version); }
        public Member getCurrency(boolean show) { return member(SysDimensionEnum.Currency); }
        public Member getMember(boolean show, String dimNumber) {
            // A dimension missing from the combination gives null. A member unknown to the cache
            // still gets a Member with its number and a null name.
            String number = dims.get(dimNumber);
            if (number == null) {
                return null;
            }
            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, null, number);
            return new Member(number, member == null ? null : member.getName());
        }
        public BgControlSetting getSetting() { return setting; }
        public BizModel getBizModel() { return bizModel; }
        public BigDecimal getBudget() { return budget; }
        public BigDecimal getBalance() { return balance; }
        public BigDecimal getAdjustCheckBudget() { return checkBudget; }
        public BigDecimal getAdjustCheckBalance() { return checkBalance; }
        /**
         * Beyond only when the check balance is below zero; exactly zero is not beyond.
         */
        public boolean getAdjustCheckBeyond() { return checkBalance.signum() < 0; }
    }
}

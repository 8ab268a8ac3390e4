/*
 * Operation plugin for the submit step of an adjustment bill. In onPreparePropertys it lists the
 * header, detail-entry and filter-entry fields to load. In onAddValidators it registers the
 * adjustment bill validator. Inside the operation transaction it passes every loaded bill to
 * AdjustOp's submit through the overridable submit method. The key list decides which fields are
 * present on the bills handed on, so a field that the submit logic needs must also be listed here.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustOp;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;

public class SubmitOp extends AbstractOperationServicePlugIn {

	protected static final Log log = LogFactory.getLog(SubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Keys are appended to the platform's own list. Plain names are header fields, and dotted
        // names reach into an entry.
        List<String> fieldKeys = e.getFieldKeys();
        //基础信息
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("year");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("multperiod");
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        //状态
        fieldKeys.add("billstatus");

        /**
         * 调整明细
         */
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "entity"));
        // Detail keys take the form "adjdetailentity.<field>". The format call joins the entry
        // name with ".%s" and fills in the field, so "account" becomes "adjdetailentity.account".
        // The "entity" key just above uses the same pattern.
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "account"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim1"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim2"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim3"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim4"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim5"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "customdim6"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "groupnum"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "budgetdata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "adjustdata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "finaldata"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "adjexplain"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "period"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "ordersign"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "submitvalue"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "budgetbalance"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "limitbalance"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "limitbalanceshow"));
        fieldKeys.add(String.format("adjdetailentity" + ".%s", "beyond"));
        fieldKeys.add("billtype");
        fieldKeys.add("adjustreason");


        //处理人及处理日期
        fieldKeys.add("handler");
        fieldKeys.add("dealdate");


        /**
         * 条件过滤条目信息
         */
        fieldKeys.add(String.format("entryentity" + ".%s", "adjentity"));
        // Filter-entry keys follow the same pattern under "entryentity", for example
        // "entryentity.adjaccount".
        fieldKeys.add(String.format("entryentity" + ".%s", "adjaccount"));
        fieldKeys.add(String.format("entryentity" + ".%s", "adjmetric"));
        fieldKeys.add(String.format("entryentity" + ".%s", "adjgroupnum"));

        fieldKeys.add("billtype");
        fieldKeys.add("adjustreason");


        fieldKeys.add("handler");
        fieldKeys.add("dealdate");
        //业务维度
        String adjcustom = "adjcustomdim";
        // Adds the six custom dimension columns, entryentity.adjcustomdim1 through
        // entryentity.adjcustomdim6.
        for (int i = 1; i <= 6; i++) {
            fieldKeys.add(String.format("entryentity" + ".%s", adjcustom + i));
        }
        String adjbudgetperiod = "adjbudgetperiod";
        String adjperiod = "adjperiod";
        String adjbudgetbalance = "adjbudgetbalance";//余额
        String adjbudgetdata = "adjbudgetdata";//budget
        String adjlimitbalanceshow = "adjlimitbalanceshow";
        String adjlimitbalance = "adjlimitbalance";
        String adjadjustdata = "adjadjustdata";//adjust
        String adjadjexplain = "adjadjexplain";//说明
        String adjfinaldata = "adjfinaldata";//final
        String adjbeyond = "adjbeyond";
        // 每个期间列一组字段，共19组
        for (int i = 1; i <= 19; i++) {
            // Ten keys are added for each period group, each ending in the group number. For i = 3
            // this gives entryentity.adjbudgetperiod3 through entryentity.adjbeyond3, and the loop
            // adds 190 keys in all. Keys with a number above 19 are never requested.
            fieldKeys.add(String.format("entryentity" + ".%s", adjbudgetperiod + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjperiod + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjbudgetbalance + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjbudgetdata + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjlimitbalanceshow + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjlimitbalance + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjadjustdata + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjadjexplain + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjfinaldata + i));
            fieldKeys.add(String.format("entryentity" + ".%s", adjbeyond + i));
        }
    }

    /**
     * 增加操作校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the adjustment bill validator, with true as its only argument, so that it runs
        // as part of this submit operation.
        e.addValidator(new AdjustBillOpValidator(true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // All bills of the operation go to submit together in one call, not one at a time.
        DynamicObject[] dataEntities = e.getDataEntities();
        submit(dataEntities);
    }

    protected void submit( DynamicObject[] adjusts) {
        // This method is protected so a subclass can replace the submit call while keeping the
        // same field list and validator. The shared instance from AdjustOp.get() does the actual
        // work.
        AdjustOp.get().submit(adjusts);
    }

    public void rollbackOperation(RollbackOperationArgs e) {

    }
}

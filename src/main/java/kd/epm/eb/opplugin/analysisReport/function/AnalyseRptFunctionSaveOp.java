/*
 * Before the save transaction commits, each function record's serialized step data is read back.
 * The code works out which members and dimensions the function references, writes the referenced
 * dimension numbers onto the record itself, and collects member references from all records into
 * one shared list. That list is saved in a single remote call after the loop.
 */
package kd.epm.eb.opplugin.analysisReport.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepDataContainer;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class AnalyseRptFunctionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        List<MemberQuoteDao> memberQuoteList = new ArrayList<>(16);
        for (DynamicObject data : dataEntities) {

            Long id = data.getLong("id");
            Long modelId = data.getLong("model.id");
            Long bizModelId = data.getLong("bizmodel.id");

            String stepDataStr = data.getString("allstepdata_tag");
            // The tag field holds the JSON of every step. It is turned back into a
            // StepDataContainer so the references inside it can be resolved.
            StepDataContainer allStepData = SerializationUtils.fromJsonString(stepDataStr, StepDataContainer.class);

            // memberQuoteList is shared across all records: this call adds to it as well as
            // returning the quote info for this one record.
            VarQuoteInfo quoteInfo = AnalyseRptFuncUtil.selQuoteInfo(modelId, allStepData, memberQuoteList, id);
            //设置 函数用到的非度量维。
            RefDimStrInfo refDimNumsByQuote = AnalyseReportUtil.getInstance().getRefDimNumsByQuote(quoteInfo, modelId, bizModelId);
            // The values are set on the entity being saved, so they are written by the same save.
            data.set("refparamdimnums", refDimNumsByQuote.getRefParamDims());
            data.set("reffunctiondimnums", refDimNumsByQuote.getRefFunctionDims());
        }

        // One batch call after the loop serves every record. It is made even when no references
        // were collected.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{memberQuoteList});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }
}

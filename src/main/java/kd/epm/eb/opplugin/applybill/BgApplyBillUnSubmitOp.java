/*
 * Revokes submitted budget bills. For each bill, the central approval service revokes the approval
 * bills linked to its number and type. Any approval bill numbers it returns then have their
 * rejection data and attachments removed within the bill's model. Every bill stays in the
 * operation's data entities, and failure leaves its status untouched.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.RejectBillService;

/**
 * 预算申请单撤销操作插件
 */
public class BgApplyBillUnSubmitOp extends BgApplyBillBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BgApplyBillUnSubmitValidator());
		e.addValidator(new BgApplyBillSubBillValidator()); //汇总单下面是否有已审核的审批单校验
	}

	@Override
	protected void handleOperation(BeginOperationTransactionArgs e) {
		DynamicObject[] billObjs = e.getDataEntities();
		List<DynamicObject> successBillObjs = new ArrayList<>(16);
		for (DynamicObject applyBillDynamicObj : billObjs) {
			String billNumber = applyBillDynamicObj.getString("billnumber");
			String billType = applyBillDynamicObj.getString("billtype");
			long modelId = applyBillDynamicObj.getLong("model.id");
			//撤销审批单
			Set<String> auditBillNumbers = CentralAppBillService.getInstance().revokeReportBill(billNumber, billType);
			// A null or empty result means nothing was revoked, so the cleanup is skipped.
			if(auditBillNumbers !=null && !auditBillNumbers.isEmpty()){
				// Both cleanup calls receive a new HashSet built from the revoked numbers.
				Set<String> spNumbers = new HashSet<>(16);
				spNumbers.addAll(auditBillNumbers);
				RejectBillService.getInstance().deleteRejectDataBySpNumbers(spNumbers,modelId);
				ApplyBillAttachmentHelper.removeApproveBillAttachments(spNumbers,modelId);
			}
			// Each bill is kept whether or not anything was revoked.
			successBillObjs.add(applyBillDynamicObj);
		}
		e.setDataEntities(successBillObjs.toArray(new DynamicObject[0]));
	}

	@Override
	protected void backStatus4Failed(DynamicObject billObj) {

	}

	@Override
	protected MultiLangEnumBridge getOpName() {
		return new MultiLangEnumBridge("撤销","BgApplyBillBaseOp_4","epm-eb-opplugin");
	}
}

/*
 * Submits budget apply bills and collect bills by creating or adding to central approval bills.
 * Rejection-type bills take a short path: each one rejected through the process resubmits the
 * central approval bill it came from. Every other bill loads its templates, then builds a map of
 * template id to org ids. Apply bills first check the required columns on each entry row. Collect
 * bills build their approval chain and take their rows from the audit data. The central approval
 * service then receives this map, and any bill that fails is reported and removed from the
 * entities the operation passes on.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

public class BgApplyBillSubmitOp extends BgApplyBillBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator gets one bill type for the whole batch, taken from the first entity, so
		// each bill is validated as that type.
		DynamicObject[] dataEntities = e.getDataEntities();
		ApplyBillType billType = getBillType(dataEntities);
		BgApplyBillSubmitValidator bgApplyBillSubmitValidator = new BgApplyBillSubmitValidator();
		bgApplyBillSubmitValidator.setApplyBillType(billType);
		e.addValidator(bgApplyBillSubmitValidator);
	}

	/**
	 * Returns null for a null or empty array; otherwise maps the first entity's billtype number to
	 * the enum.
	 */
	private ApplyBillType getBillType(DynamicObject[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return null;
		}
		DynamicObject dynamicObject = dataEntities[0];
		String billtype = dynamicObject.getString("billtype");
		return ApplyBillType.getBillTypeByNumber(billtype);
	}


	@Override
	protected void handleOperation(BeginOperationTransactionArgs e) {

		DynamicObject[] billObjs = e.getDataEntities();
		ApplyBillType billTypeEnum = getBillType(billObjs);
		// For the three rejection types, only bills whose rejectiontype is processrejection
		// resubmit their central approval bill. The early return leaves the data entities
		// unchanged, so every bill in the batch stays in the operation.
		if (ApplyBillType.REJECT == billTypeEnum || ApplyBillType.APPLYREJECT == billTypeEnum
				|| ApplyBillType.COLLECTREJECT == billTypeEnum) {
			for (DynamicObject billObj : billObjs) {
				String rejectionType = billObj.getString("rejectiontype");
				if (rejectionType.equals("processrejection")) {
					submitCentralAppBill(billObj);
				}
			}
			return;
		}

		// The model id is read once for the batch, so all bills share one model cache and one
		// config service.
		Long modelId = getModelId(billObjs);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		ApplyTemplateColCfgService templateColCfgService = ApplyTemplateColCfgService.getInstance();

		List<DynamicObject> successBillObjs = new ArrayList<>(16);
		billLoop: for (DynamicObject billDynamicObj : billObjs) {
			// The template configs are rebuilt for each bill, keyed by template id, and are not
			// shared between bills.
			Map<Long, EntryTemplateConfig> allTemplateConfig = new HashMap<>();
			DynamicObject org = billDynamicObj.getDynamicObject("org");
			DynamicObject schemeobj = billDynamicObj.getDynamicObject("applyscheme");
			Long orgId = org.getLong("id");
			Long schemeId = schemeobj.getLong("id");
			Long bizCtrlRangeId = schemeobj.getLong("bizrange.id");
			Long billId = billDynamicObj.getLong("id");
			Long collectOrgId = billDynamicObj.getLong("collectorg.id");
			String billNumber = billDynamicObj.getString("billnumber");
			String billType = billDynamicObj.getString("billtype");

			// Maps dimension numbers to the member ids selected on the bill; the Year, Version and
			// DataType entries feed the scheme assignment group below.
			Map<String, Long> CVDMembIds = BgApplyBillUtils.getInstance().selectDVYOnBillObj(billDynamicObj);

			// key:模板id，value key:单据编号 map value org_id
			Map<Long, Map<String, Set<Long>>> allOrgIds = null;
			boolean isApplyBill = ApplyBillType.APPLY.getNumber().equals(billType);
			FormTypeEnum formTypeEnumByBillType = templateColCfgService.getFormTypeEnumByBillType(billType);
			SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, schemeId,
					CVDMembIds.get(SysDimensionEnum.Year.getNumber()),
					CVDMembIds.get(SysDimensionEnum.Version.getNumber()),
					CVDMembIds.get(SysDimensionEnum.DataType.getNumber()));
			// The variable settings for this scheme, year, version and data type are passed into
			// each template conversion, so the entry configs reflect this bill's dimension
			// members.
			Map<String, Map<String, String>> allDimValSetting = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
			Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);

			// 加载模板
			Set<Long> notInitTemp = tempIds.stream().filter(id -> !allTemplateConfig.containsKey(id)).collect(Collectors.toSet());
			if (!notInitTemp.isEmpty()) {
				Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate",
						new QFilter[] { new QFilter("id", "in", notInitTemp) });
				for (DynamicObject tempObj : templateObjs.values()) {
					EntryTemplateConfig templateConfig = ApplyTemplateUtils.convertToBaseConfig(tempObj, formTypeEnumByBillType, modelCacheHelper, allDimValSetting);
					allTemplateConfig.put(tempObj.getLong("id"), templateConfig);
				}
			}

			// Only the APPLY type takes this branch; every other type that is not a rejection goes
			// to the collect branch.
			if (isApplyBill) {
				// 申请单提交
				allOrgIds = new HashMap<>(16);
				for (Long templateId : tempIds) {
					EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
					// An index of -1 means the template has no org column. Its rows are still
					// checked, but an empty org set is stored for that template.
					int orgColumnIndex = templateConfig.getOrgColumnKey() == null ? -1 : templateConfig.getColumnIndex().get(templateConfig.getOrgColumnKey());
					List<Object[]> entityData = ApplyTemplateUtils.getEntityData(templateConfig.getEntryTable(), billId, templateConfig.getEntryColumns());

					Set<Long> orgIds = new HashSet<>(16);
					for (Object[] rowData : entityData) {
						// The first required value that is missing stops the whole bill through
						// the labelled continue. Org ids gathered from earlier templates are
						// dropped, the central approval service is never called, and the bill is
						// not kept as a success.
						String result = checkMustInput(templateConfig.getColumnIndex(), templateConfig.getEntryColumns(), rowData);
						if (result != null) {
							addErrorInfo(ResManager.loadResFormat("“%1”中有必录项“%2”未填写。", "BgApplybillListPlugin_21", "epm-eb-formplugin",
									templateConfig.getName(), result), billNumber, billDynamicObj);
							// 必录项未填写，跳过整张单据
							continue billLoop;
						} else {
							if (orgColumnIndex != -1) {
								orgIds.add((Long) rowData[orgColumnIndex]);
							}
						}
					}

					// Each template maps to a single-entry map from this bill's number to its org
					// ids, matching the shape the collect branch returns.
					Map<String, Set<Long>> billOrgs = new HashMap<>(16);
					billOrgs.put(billNumber, orgIds);
					allOrgIds.put(templateId, billOrgs);
				}
			} else {
				// 汇总单提交
				String selappbills = billDynamicObj.getString("selappbills");
				// selappbills holds a JSON set of the selected apply bills; a blank value gives an
				// empty set.
				Set<Long> selAppBills = StringUtil.isEmptyString(selappbills) ? new HashSet<>(16)
						: SerializationUtils.fromJsonString(selappbills, HashSet.class);
				CentralAppShowInfo showInfo = CentralAppBillService.getInstance().getCenAppInfosByEntity(billDynamicObj, collectOrgId, new ArrayList<>(tempIds)
						, modelId, bizCtrlRangeId, true, selAppBills, schemeobj.getLong("id"), true);
				// 模板
				Map<String, EntryTemplateConfig> templateConfigMap = allTemplateConfig.values().stream().filter(config -> tempIds.contains(config.getTemplateID()))
						.collect(Collectors.toMap(t -> t.getNumber(), t -> t));
				Map<String, List<Object[]>> allRowData = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, templateConfigMap, false);
				// The approval chain is written to auditpath as JSON on the bill object. It is set
				// whether or not the central approval call below succeeds.
				billDynamicObj.set("auditpath", SerializationUtils.toJsonString(showInfo.getCentralAppChain()));

				allOrgIds = BgApplyBillUtils.getInstance().selectEntityDataForCollectBillSubmit(allRowData, templateConfigMap);
			}

			// 创建 或 更新中心审批单
			String subResult = CentralAppBillService.getInstance().centralAppBillCreateOrAdd(billNumber, billType,
					new Pair<>(schemeobj.getLong("id"), new Pair<>(schemeobj.getString("number"), schemeobj.getString("name"))),
					allOrgIds, CVDMembIds, collectOrgId, orgId, modelId, tempIds);

			// A non-empty result is an error message. The bill is reported and left out of the
			// success list.
			if (StringUtils.isNotEmpty(subResult)) {
				addErrorInfo(subResult, billNumber, billDynamicObj);
			} else {
				successBillObjs.add(billDynamicObj);
			}
		}
		// Replacing the data entities means only bills that passed every step continue to the
		// later stages of the operation.
		e.setDataEntities(successBillObjs.toArray(new DynamicObject[0]));
	}

	/**
	 * Finds the central approval bill whose billno equals the rejection bill's srcbillnumber and
	 * runs its submit operation with currbizappid set to bgmd. A failed submit throws
	 * KDBizException, which aborts the operation. On success, billstatus is set to B and saved.
	 */
	private static void submitCentralAppBill(DynamicObject billObj) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_centralappbill",
				"id, billstatus", new QFilter[]{new QFilter("billno", "=", billObj.getString("srcbillnumber"))});

		OperateOption op = OperateOption.create();
		op.setVariableValue("currbizappid","bgmd");
		OperationResult result = OperationServiceHelper.executeOperate("submit", "eb_centralappbill", new Object[]{dynamicObject.getLong("id")}, op);
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}
		dynamicObject.set("billstatus","B");
		SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
	}

	@Override
	protected MultiLangEnumBridge getOpName() {
		return new MultiLangEnumBridge("提交","BgApplyBillBaseOp_2","epm-eb-opplugin");
	}

	/**
	 * Returns the title of the first column that is required, enabled and base-visible, has an
	 * empty value, and is a TextColumn whose source is not CentralOrg. It returns null when no
	 * column matches. For example, a Long 0 in such a text column returns its title, while the
	 * same 0 in a non-text column is passed over.
	 */
	private String checkMustInput(Map<String, Integer> columnIndex, List<BaseColumn> columnList, Object[] rowData) {
		for (BaseColumn column : columnList) {
			if (!column.getIsmustinput() || !column.isEnable() || !column.isBaseVisible()) {
				continue;
			}
			int index = columnIndex.get(column.getKey());
			Object val = rowData[index];
			// && binds tighter than ||, so a value counts as empty when it is null, a Long equal
			// to 0, or an empty String.
			if (val == null || val instanceof Long && val.equals(0l) || val instanceof String && StringUtils.isEmpty((String)val)) {
				if (column instanceof TextColumn) {
					TextColumn textColumn = (TextColumn)column;
					if (SourceTextEnum.CentralOrg.getValue() != textColumn.getSourceTextEnum()) {
						return column.getTitle();
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void backStatus4Failed(DynamicObject billObj) {
		// On failure, billstatus returns to A.
		billObj.set("billstatus", "A");
	}
}

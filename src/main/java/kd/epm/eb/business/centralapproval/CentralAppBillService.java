/*
 * Keeps the central approval bills of ApproveBillUtil.ENTITY in step with the apply and collect
 * bills they gather. centralAppBillCreateOrAdd puts a bill into the open main bill that matches
 * its scheme, org and dimension members, and creates that main bill and any missing org sub-bills
 * when needed. revokeReportBill takes the bill back out and cancels whatever is left empty, and
 * getRevokeCheckInfo says beforehand whether that is allowed. billFilter, holds and addEntry share
 * one entry layout: the bill number goes in reportbillno for an apply bill and in sumbillno
 * otherwise, so the three must change together.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.RevokeReportBillTipEnum;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The central approval bills (eb_centralappbill) of apply and collect bills. A main bill (parentid 0) gathers the
 * submitted bills of one scheme, org, year, version and data type, an entry row per bill (reportbillno for an apply
 * bill, sumbillno for a collect bill), and has a sub-bill for each org that the bills' rows name.
 */
public class CentralAppBillService {

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /** The non-cancelled central approval bills that hold the bill. */
    private QFilter billFilter(String billNo, String billType) {
        QFilter filter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        // For an apply bill the entry must also have an empty sumbillno, which is the value
        // addEntry writes there for apply bills.
        if (ApplyBillType.APPLY.getNumber().equals(billType)) {
            return filter.and("centralapprptentity.sumbillno", "=", "").and("centralapprptentity.reportbillno", "=", billNo);
        }
        return filter.and("centralapprptentity.sumbillno", "=", billNo);
    }

    /**
     * The in-memory counterpart of billFilter's entry test, used to pick which loaded entries to
     * remove. billNo must not be null, because equals is called on it.
     */
    private static boolean holds(DynamicObject entry, String billNo, String billType) {
        return billNo.equals(entry.getString(ApplyBillType.APPLY.getNumber().equals(billType) ? "reportbillno" : "sumbillno"));
    }

    /**
     * Checks the holding bills in load order and answers from the first one that blocks: AUDITED
     * for an audited bill, or APPROVING when the record under that central bill's number has
     * entries. If none blocks, the answer is CAN_REVOKE. Example: a bill held first by a submitted
     * bill with no record entries and then by an audited one gets AUDITED.
     */
    public String getRevokeCheckInfo(String billNo, String billType) {
        for (ApproveBill bill : ApproveBillUtil.getInstance().getApproveBills(billFilter(billNo, billType))) {
            if (bill.getBillStatus() == AppBillStatusEnum.AUDITED) {
                return RevokeReportBillTipEnum.AUDITED.getKey();
            }
            ApproveRecord record = ApproveRecordUtil.getInstance().getApproveRecord(bill.getBillNo());
            if (record != null && !record.getApproveRecordEntries().isEmpty()) {
                return RevokeReportBillTipEnum.APPROVING.getKey();
            }
        }
        return RevokeReportBillTipEnum.CAN_REVOKE.getKey();
    }

    /** Takes the bill out of its main bills; one left without bills is cancelled with its sub-bills. Gives the numbers of the cancelled ones. */
    public Set<String> revokeReportBill(String billNo, String billType) {
        Set<String> numbers = new LinkedHashSet<>();
        List<DynamicObject> bills = new ArrayList<>();
        // Whole rows are loaded because the bills and their entry collections are saved back.
        for (DynamicObject bill : BusinessDataServiceHelper.load(ApproveBillUtil.ENTITY, "*", billFilter(billNo, billType).toArray())) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("centralapprptentity");
            // Removes every entry of this bill, not only the first.
            entries.removeIf(entry -> holds(entry, billNo, billType));
            bills.add(bill);
            // When the last entry goes, the bill's sub-bills (parentid equal to its id) join the
            // list so they are cancelled with it.
            if (entries.isEmpty()) {
                bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(ApproveBillUtil.ENTITY, "*", new QFilter("parentid", "=", bill.getLong("id")).toArray())));
            }
        }
        // Main bills and sub-bills go through the same test. Any bill with no entries is cancelled
        // and its number returned; a main bill still holding other bills is only saved without
        // this entry. Example: main CA-A1 holds A1 and A2. Revoking A1 cancels nothing and returns
        // an empty set; revoking A2 later cancels CA-A1 and its entry-less sub-bills, such as
        // CA-A1-101.
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectCollection("centralapprptentity").isEmpty()) {
                bill.set("billstatus", AppBillStatusEnum.CANCEL.getNumber());
                numbers.add(bill.getString("billno"));
            }
        }
        // One save covers every loaded bill, whether it was only changed or cancelled.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return numbers;
    }

    /**
     * Builds the display info from the bill's billnumber. When selAppBills is non-empty, each
     * selected apply bill id is mapped to its billnumber; ids with no eb_bgapplybill row are left
     * out.
     */
    public CentralAppShowInfo getCenAppInfosByEntity(DynamicObject bill, Long collectOrgId, List<Long> templateIds, Long modelId,
                                                     Long bizCtrlRangeId, boolean withAppBills, Set<Long> selAppBills, Long schemeId,
                                                     boolean withChain) {
        CentralAppShowInfo showInfo = new CentralAppShowInfo(bill.getString("billnumber"));
        if (selAppBills != null && !selAppBills.isEmpty()) {
            for (DynamicObject appBill : BusinessDataServiceHelper.load("eb_bgapplybill", "id, billnumber",
                    new QFilter("id", "in", new ArrayList<>(selAppBills)).toArray())) {
                showInfo.getAppBills().put(appBill.getLong("id"), appBill.getString("billnumber"));
            }
        }
        return showInfo;
    }

    /** Adds the bill to the open main bill of its scheme and org, or to a new one, and to the sub-bill of each org. */
    public String centralAppBillCreateOrAdd(String billNo, String billType, Pair<Long, Pair<String, String>> scheme,
                                            Map<Long, Map<String, Set<Long>>> templateBillOrgs, Map<String, Long> dimMemberIds,
                                            Long collectOrgId, Long orgId, Long modelId, Set<Long> templateIds) {
        // A bill already held by a non-cancelled central bill is not added again. The message
        // names the first holder, and nothing is changed.
        List<ApproveBill> holding = ApproveBillUtil.getInstance().getApproveBills(billFilter(billNo, billType));
        if (!holding.isEmpty()) {
            return ResManager.loadResFormat("单据已在审批单“%1”中。", "CentralAppBillService_0", "epm-eb-business", holding.get(0).getBillNo());
        }
        // The collect org decides which main bill the bill joins, unless IDUtils.isNull reports
        // it, in which case orgId is used.
        Long org = IDUtils.isNull(collectOrgId) ? orgId : collectOrgId;
        // Only a main bill still in SUBMIT status is reused. A matching main bill in any other
        // status leads to a new one.
        QFilter filter = new QFilter("parentid", "=", 0L).and("billstatus", "=", AppBillStatusEnum.SUBMIT.getNumber())
                .and("applyscheme", "=", scheme.p1).and("org", "=", org)
                .and("year", "=", dimMemberIds.get(SysDimensionEnum.Year.getNumber()))
                .and("version", "=", dimMemberIds.get(SysDimensionEnum.Version.getNumber()))
                .and("datatype", "=", dimMemberIds.get(SysDimensionEnum.DataType.getNumber()));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(ApproveBillUtil.ENTITY, "*", filter.toArray());
        if (main == null) {
            // A new main bill is numbered from the bill, e.g. A1 gives CA-A1. It is saved by
            // addEntry, not here.
            main = newBill("CA-" + billNo, 0L, org, modelId, scheme.p1, dimMemberIds);
        }
        // addEntry saves the main bill before the sub-bills below read its id and number.
        addEntry(main, billNo, billType);
        Set<Long> orgs = new LinkedHashSet<>();
        // Collects each org named under any template, in first-seen order, so an org listed by two
        // templates yields one sub-bill.
        templateBillOrgs.values().forEach(billOrgs -> billOrgs.values().forEach(orgs::addAll));
        for (Long subOrg : orgs) {
            // An existing submitted sub-bill for this main bill and org is kept. A missing one is
            // created with the number main-number-org, e.g. CA-A1-101, and with no entries.
            DynamicObject sub = BusinessDataServiceHelper.loadSingle(ApproveBillUtil.ENTITY, "*", new QFilter("parentid", "=", main.getLong("id"))
                    .and("org", "=", subOrg).and("billstatus", "=", AppBillStatusEnum.SUBMIT.getNumber()).toArray());
            if (sub == null) {
                SaveServiceHelper.save(new DynamicObject[]{newBill(main.getString("billno") + "-" + subOrg, main.getLong("id"), subOrg, modelId,
                        scheme.p1, dimMemberIds)});
            }
        }
        // null means the bill was added; a non-null result is the message above.
        return null;
    }

    /**
     * Builds an unsaved SUBMIT bill, where parentId 0 marks a main bill. A dimension missing from
     * dimMemberIds leaves that field null.
     */
    private DynamicObject newBill(String billNo, long parentId, Long org, Long modelId, Long schemeId, Map<String, Long> dimMemberIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ApproveBillUtil.ENTITY);
        bill.set("billno", billNo);
        bill.set("billstatus", AppBillStatusEnum.SUBMIT.getNumber());
        bill.set("parentid", parentId);
        bill.set("org", org);
        bill.set("model", modelId);
        bill.set("applyscheme", schemeId);
        bill.set("year", dimMemberIds.get(SysDimensionEnum.Year.getNumber()));
        bill.set("version", dimMemberIds.get(SysDimensionEnum.Version.getNumber()));
        bill.set("datatype", dimMemberIds.get(SysDimensionEnum.DataType.getNumber()));
        return bill;
    }

    /**
     * Writes the number into reportbillno for an apply bill and into sumbillno otherwise, leaving
     * the other field empty, and saves the bill at once.
     */
    private void addEntry(DynamicObject bill, String billNo, String billType) {
        DynamicObject entry = bill.getDynamicObjectCollection("centralapprptentity").addNew();
        boolean apply = ApplyBillType.APPLY.getNumber().equals(billType);
        entry.set("reportbillno", apply ? billNo : "");
        entry.set("sumbillno", apply ? "" : billNo);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}

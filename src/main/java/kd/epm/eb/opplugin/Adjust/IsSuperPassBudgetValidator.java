/*
 * Checks a budget adjustment bill before it is audited or saved, using only the first bill in the
 * batch. For the "adjust" bill type it runs IsAdjustment; for "adjpst" it runs IsAdjustment and
 * then IsAdjust. Any other type is rejected. IsAdjustment first rejects the bill if any
 * supplementary-check balance exceeds a setting that forbids overrun, listing every offending cell
 * in one KDBizException. It then writes budget plus adjustment into each CompareDataPojo whose
 * dimensions match a balance, so callers can read the final data afterwards. IsAdjust groups
 * entries by adjustment group number and rejects the bill when a summed adjustment is not zero.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

/**
 * 判断调整单数据是否勾稽,调整单审核保存(调整单数据加扣勾稽的功能)
 */
public class IsSuperPassBudgetValidator extends AbstractValidator{

	private static final Log log = LogFactory.getLog(IsSuperPassBudgetValidator.class);
    /**
     * Supplies the dimension info objects whose "controlkey" and "number" properties drive the
     * custom-dimension match in customDimsSame.
     */
    private DynamicInfoCollection dynamicInfoCollection;
    /**
     * Rows that receive their final amount through setFinaladata when a matching balance is found.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;
    /**
     * Balances matched against the compare rows in IsAdjustment, and checked for overrun in
     * bgmIsAdjustment.
     */
    private Collection<IBudgetBalance> iBudgetBalances;
    /**
     * Only set by the four-argument constructor; with the three-argument one it stays null and
     * IsAdjustment skips its overrun check.
     */
    private Collection<IBudgetBalance> checkIBudgetBalances;

    public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances) {
        this.dynamicInfoCollection = dynamicInfoCollection;
        this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
        this.iBudgetBalances = iBudgetBalances;
    }
    
    public IsSuperPassBudgetValidator(DynamicInfoCollection dynamicInfoCollection, List<CompareDataPojo> finalDataByPeriodAndOrg, Collection<IBudgetBalance> iBudgetBalances, Collection<IBudgetBalance> checkIBudgetBalances) {
        this.dynamicInfoCollection = dynamicInfoCollection;
        this.finalDataByPeriodAndOrg = finalDataByPeriodAndOrg;
        this.iBudgetBalances = iBudgetBalances;
        this.checkIBudgetBalances = checkIBudgetBalances;
    }

    @Override
    public void validate() {
        //返回当前操作交易单据的所有数据包
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch passes without any check; otherwise only index 0 is read, so other bills
        // in the same batch are not checked here.
        if(dataEntities.length>0){//只取下标为0的单据
            //第一阶段：取出待处理数据
            DynamicObject doc = dataEntities[0].getDataEntity();
            //经典调整
            if(doc.getString("billtype").equals(EbAdjBillTypeEnum.adjust.getNumber())){
                // The classic adjustment only needs the balance check and final-data fill, not the
                // group balancing done for "adjpst".
                IsAdjustment();
            }
            //简单调整
            else if(doc.getString("billtype").equals(EbAdjBillTypeEnum.adjpst.getNumber())){
                //经典调整
                IsAdjustment();
                //简单调整
                IsAdjust(doc);
            }
            else{
                // Any bill type other than the two handled above stops the operation with a
                // localized error.
                throw new KDBizException(ResManager.loadKDString("该单据不存在。", "IsSuperPassBudgetValidator_0", "epm-eb-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 调整单核对
     */
    public void IsAdjustment() {
        // Read once up front and passed to customDimsSame for every balance and row pair in the
        // second stage.
        List<DynamicInfoCollection.InfoObject> values = dynamicInfoCollection.getValues();

        //预算补充核对
        if(checkIBudgetBalances != null && checkIBudgetBalances.size() != 0){
        	// Messages are collected across all balances so one exception reports every failing
        	// cell, not just the first.
        	StringBuilder stringBuilder = new StringBuilder();
        	for(IBudgetBalance ibe:checkIBudgetBalances){
        		// Logs the figures behind the overrun decision for each balance, whether or not it
        		// fails.
        		log.info("adjust check balance by eb audit getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
				+ " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
				+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
				
        		//不允许超出且调整检查超出
            	if (!ibe.getSetting().isBeyond() && ibe.getAdjustCheckBeyond()) {  
            		// The user-defined dimension members become part of the message; an empty
            		// result selects a template without the auxiliary-dimension field.
            		Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
                    String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);
                    
            		// Year name and period name are joined with no separator to form the period
            		// shown in the message.
            		String periodStr = BudgetAdjustCheckUtils.showMemberName(ibe.getYear(true)) + BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true));
                    // "#.##" prints at most two decimals with no grouping or trailing zeros, e.g.
                    // 1234.567 becomes "1234.57" and 10.00 becomes "10".
                    String balanceStr = new DecimalFormat("#.##").format(ibe.getAdjustCheckBalance());
                    String groupName=BudgetAdjustCheckUtils.showGroupName(ibe.getSetting()); 
                    String msg="";
                    // Four templates cover the cases of member string and group name each being
                    // present or empty, so the message never shows a blank field.
                    if(StringUtils.isNotEmpty(memberString) && StringUtils.isNotEmpty(groupName)){//有辅助维度，有分组
                    	msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，分组状态：%5，预算期间：%6，可用预算余额：%7，调整检查不通过不允许审核；",
        						"IsSuperPassBudgetValidator_8", "epm-eb-opplugin", 
                    			BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
        						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
        						, memberString
        						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
        						, groupName
        						, periodStr
        						, balanceStr);
                    }else if(StringUtils.isNotEmpty(memberString) && StringUtils.isEmpty(groupName)){//有辅助维度，无分组
                    	msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；",
        						"IsSuperPassBudgetValidator_9", "epm-eb-opplugin", 
                    			BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
        						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
        						, memberString
        						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
        						, periodStr
        						, balanceStr);
                    }else if(StringUtils.isEmpty(memberString) && StringUtils.isNotEmpty(groupName)){//无辅助维度，有分组
        				msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，分组状态：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；",
        						"IsSuperPassBudgetValidator_10", "epm-eb-opplugin", 
        						BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
        						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
        						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
        						, groupName
        						, periodStr
        						, balanceStr);
        			}else{//无辅助维度，无分组
        				msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，预算期间：%4，可用预算余额：%5，调整检查不通过不允许审核；",
        						"IsSuperPassBudgetValidator_11", "epm-eb-opplugin", 
        						BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
        						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
        						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
        						, periodStr
        						, balanceStr);
        			}
                  
                    // Each failing cell takes one CRLF-terminated line of the exception text.
                    stringBuilder.append(msg).append("\r\n");
            	}
            }
        	// Thrown only after the loop, and before the final-data stage, so a bill that fails
        	// the check gets no final data filled in.
        	if (stringBuilder.length() > 0) {
                throw new KDBizException(stringBuilder.toString());
            }
        }
        
        //预算调整核对
        if (iBudgetBalances != null && iBudgetBalances.size() != 0){
            // Every balance is compared with every row; if several balances match the same row,
            // the one visited last sets its final data.
            for(IBudgetBalance ibe:iBudgetBalances){
               for(CompareDataPojo com:finalDataByPeriodAndOrg){
            	   if(customDimsSame(ibe,com,values) 
            		   && ibe.getAccount(false).getNumber().equals(com.getAccountNumber())
            		   && ibe.getOrgUnit(false).getNumber().equals(com.getOrgnumber())
            		   && ibe.getPeriod(false).getNumber().equals(com.getPreiod())
            		   && ibe.getVersion(true).getNumber().equals(com.getVersionNumber())
            		   && ibe.getYear(false).getNumber().equals(com.getYearNumber())
            		   && ibe.getCurrency(true).getNumber().equals(com.getCurrencyNumber())
            	   ){
                       //最终调整数=预算数+调整数
                       setFinaladata(ibe,com);
            	   }
               }
            }
        }
    }
    
    /**
     * 预算补充调整单核对
     */
    public void bgmIsAdjustment() {
    	// A null collection skips the check, and an empty one falls through without throwing.
    	if (iBudgetBalances == null){
    		return;
    	}
    	// Same overrun check as the first stage of IsAdjustment, but over iBudgetBalances and with
    	// a different log prefix.
    	StringBuilder stringBuilder = new StringBuilder();
    	for(IBudgetBalance ibe : iBudgetBalances){
    		log.info("adjust check balance by bgmd audit getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
			+ " controltype = " + ibe.getSetting().getSettingType() + " getBalance() = " + ibe.getBalance() + " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
			+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond() + " getBudget() = " + ibe.getBudget() + " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
    		//不允许超出且调整检查超出
        	if (!ibe.getSetting().isBeyond() && ibe.getAdjustCheckBeyond()) {  
        		Collection<Dimension> userDefineDims = ibe.getBizModel().getUserDefinedDimensions();
                String memberString = BgControlUtils.getMemberString(ibe, true, userDefineDims);
                
                String balanceStr = new DecimalFormat("#.##").format(ibe.getAdjustCheckBalance());
                String groupName=BudgetAdjustCheckUtils.showGroupName(ibe.getSetting()); 
                String msg = "";
                // Unlike IsAdjustment, the period shown here is the period name alone, without the
                // year in front.
                String periodStr = BudgetAdjustCheckUtils.showMemberName(ibe.getPeriod(true));
                if(StringUtils.isNotEmpty(memberString) && StringUtils.isNotEmpty(groupName)){//有辅助维度，有分组
                	msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，分组状态：%5，预算期间：%6，可用预算余额：%7，调整检查不通过不允许审核；",
    						"IsSuperPassBudgetValidator_8", "epm-eb-opplugin", 
                			BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
    						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
    						, memberString
    						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
    						, groupName
    						, periodStr
    						, balanceStr);
                }else if(StringUtils.isNotEmpty(memberString) && StringUtils.isEmpty(groupName)){//有辅助维度，无分组
                	msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，辅助维度：%3，控制方式：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；",
    						"IsSuperPassBudgetValidator_9", "epm-eb-opplugin", 
                			BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
    						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
    						, memberString
    						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
    						, periodStr
    						, balanceStr);
                }else if(StringUtils.isEmpty(memberString) && StringUtils.isNotEmpty(groupName)){//无辅助维度，有分组
    				msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，分组状态：%4，预算期间：%5，可用预算余额：%6，调整检查不通过不允许审核；",
    						"IsSuperPassBudgetValidator_10", "epm-eb-opplugin", 
    						BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
    						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
    						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
    						, groupName
    						, periodStr
    						, balanceStr);
    			}else{//无辅助维度，无分组
    				msg = ResManager.loadResFormat("预算组织：%1，预算科目：%2，控制方式：%3，预算期间：%4，可用预算余额：%5，调整检查不通过不允许审核；",
    						"IsSuperPassBudgetValidator_11", "epm-eb-opplugin", 
    						BudgetAdjustCheckUtils.showMemberName(ibe.getOrgUnit(true))
    						, BudgetAdjustCheckUtils.showMemberName(ibe.getAccount(true))
    						, BudgetAdjustCheckUtils.showCtrlSet(ibe.getSetting())
    						, periodStr
    						, balanceStr);
    			}
              
                // One CRLF-terminated line per failing balance, thrown together after the loop.
                stringBuilder.append(msg).append("\r\n");
        	}
    	}
		if (stringBuilder.length() > 0) {
		    throw new KDBizException(stringBuilder.toString());
		}
	}
    
    /**
     * 判断调整数是否不为0
     */
    public boolean adjustDataIsZero(CompareDataPojo com){
        // Returns true when the adjustment is nonzero and false when it equals zero; compareTo
        // ignores scale, so 0.00 counts as zero.
        if(com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0){//不为0
            return true;
        }
        return false;
    }

    /**
     * 实际数据和调整数据相加
     */
    private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {
        // A missing budget or adjustment counts as zero, e.g. budget null and adjustment 30 gives
        // final data 30, and budget 100 with adjustment -30 gives 70.
        BigDecimal budget=ibe.getBudget();
        if(budget==null)
            budget = BigDecimal.ZERO;
        BigDecimal adjustdata = com.getAdjustdata();
        if(adjustdata==null)
            adjustdata = BigDecimal.ZERO;
        BigDecimal finalData = budget.add(adjustdata);
        com.setFinaldata(finalData);
    }

    /**
     * A row with no custom-dimension map matches any balance; otherwise a dimension only fails the
     * match when both sides have a member number and the numbers differ.
     */
    private boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com,List<DynamicInfoCollection.InfoObject> values) {
        int size = values.size();
        Map<String, String> customdimMap = com.getCustomdimMap();
        if(customdimMap == null)
            return true;
        for (int i = 0; i < size; i++) {
            // The first three characters of controlkey are dropped to form the key into the row's
            // map, so the key must be at least three characters long or substring throws.
            String controlkey = values.get(i).getValueByPropName("controlkey").toString();
            controlkey = controlkey.substring(3);
            String customMember = customdimMap.get(controlkey);
            //不统计的维度跳过
            if (StringUtils.isEmpty(customMember))
                continue;
            // The member is looked up by the info object's "number" property; a null member or
            // null number leaves that dimension unchecked.
            Member member = ibe.getMember(true, values.get(i).getValueByPropName("number"));
            //ibe取得到辅助维度的number时才比较
            if (member != null && member.getNumber() != null && controlkey != null
                    && !member.getNumber().equals(customMember))
                return false;
        }
        return true;
    }

    //简单调整
    /**
     * 简单调整核对：每组内所有分录各期间调整数的合计必须为0
     */
    public static void IsAdjust(DynamicObject doc) {
        //按调整组分组
        Map<String,List<DynamicObject>> groups = getGroup(doc);
        // The size of the multperiod collection sets how many period columns are summed per entry.
        DynamicObjectCollection multperiod = (DynamicObjectCollection) doc.get("multperiod");
        //每组加扣合计必须为0
        BigDecimal finalData = BigDecimal.ZERO;
        // HashMap iteration gives no fixed group order, so when more than one group fails, which
        // group key is named is not fixed.
        for(Map.Entry<String,List<DynamicObject>> group:groups.entrySet()){
            //组内的数据
            List<DynamicObject> list = group.getValue();
            //一组内循环,先全部分录累计加扣再汇总
            for(DynamicObject ldoc : list){
                // Reset for each entry so that each entry's period sum starts from zero.
                BigDecimal adjadjustdata = BigDecimal.ZERO;
                //累计分录各期间的调整数
                for (int i = 1; i <= multperiod.size(); i++)  {
                    // Reads adjadjustdata1 through adjadjustdataN; with three periods and values
                    // 50, -20 and -30 the entry sums to 0.
                    adjadjustdata = adjadjustdata.add(ldoc.getBigDecimal("adjadjustdata" + i));
                }
                //每组加扣的和,加扣分录的累计加扣
                finalData = adjadjustdata.add(finalData);
            }
            //每组加扣为0, 否则不通过校验
            if(finalData.compareTo(BigDecimal.ZERO) != 0){
                // The message names the current group's key so the user can find the entries to
                // correct.
                String message = ResManager.loadResFormat("提交失败,第%s组调整的数据不平衡，请调整后再提交。", "IsSuperPassBudgetValidator_5", "epm-eb-opplugin", group.getKey());
                throw new KDBizException(message);
            }
        }
    }

    /**
     * 分组
     */
    private static Map<String, List<DynamicObject>> getGroup(DynamicObject doc) {
        //储存一个组内的分录
        Map<String, List<DynamicObject>> sameGroupMap = new HashMap<>();
        // Entries are bucketed by their "adjgroupnum" string; within a group they keep their order
        // in the entry collection.
        DynamicObjectCollection entryEntitys = doc.getDynamicObjectCollection("entryentity");
        for(DynamicObject edoc:entryEntitys){
            String groupnum = edoc.getString("adjgroupnum");
            // The first entry seen for a group number creates its list; later entries with that
            // number are appended to it.
            if(!sameGroupMap.containsKey(groupnum)){
                List<DynamicObject> groupList = new ArrayList<>();
                groupList.add(edoc);
                sameGroupMap.put(groupnum,groupList);
                continue;
            }
            List<DynamicObject> list = sameGroupMap.get(groupnum);
            list.add(edoc);
        }
        return sameGroupMap;
    }

}

/*
 * Carries one detail row for a comparison. The constructor fixes the period name, limit balance,
 * beyond flag, org and account numbers and row. The final and adjusted amounts can still be
 * replaced later, while the submit value, dimension member numbers, custom dimension maps and
 * model ids are set afterwards. Until its setter runs, each object field reads as null and
 * rowIndex reads as 0. The class does no arithmetic or checking itself; the code that reads these
 * values does any comparison of amounts.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/** One detail row of an adjustment bill with its members, for the balance checks. */
public class CompareDataPojo {

    /**
     * The constructor fixes this period name; preiod below is a separate field with its own
     * setter, and nothing here keeps the two equal.
     */
    private final String periodName;
    /**
     * Unlike limitbalance, this is not final, so callers can overwrite the final amount after
     * construction.
     */
    private BigDecimal finaldata;
    private BigDecimal adjustdata;
    private final BigDecimal limitbalance;
    private final boolean isbeyond;
    private final String orgnumber;
    private final String accountNumber;
    /**
     * The constructor fixes this row; rowIndex below is a separate settable int that defaults to
     * 0, and the two are not kept in sync.
     */
    private final int row;
    /**
     * Null until setSubmitValue runs; no default of zero is applied.
     */
    private BigDecimal submitValue;
    private String preiod;
    private int rowIndex;
    private String currencyNumber;
    private String yearNumber;
    private String versionNumber;
    private String changetypeNumber;
    private String datatypeNumber;
    private String scenarioNumber;
    private String process;
    private String auditTrailNumber;
    private String internalCompanyNumber;
    private String metricNumber;
    private String billNumber;
    /**
     * Both custom-dimension maps are stored by reference as passed in, so later changes to the
     * caller's map show here, and either map is null until it is set.
     */
    private Map<String, String> customdimMap;
    private Map<String, String> customdimMemberMap;
    /**
     * model and bizmodel are boxed Longs that stay null unless their setters are called.
     */
    private Long model;
    private Long bizmodel;

    public CompareDataPojo(String periodName, BigDecimal finaldata, BigDecimal adjustdata, BigDecimal limitbalance,
                           boolean isbeyond, String orgnumber, String accountNumber, int row) {
        this.periodName = periodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.limitbalance = limitbalance;
        this.isbeyond = isbeyond;
        this.orgnumber = orgnumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }

    public BigDecimal getAdjustdata() { return adjustdata; }
    public void setAdjustdata(BigDecimal adjustdata) { this.adjustdata = adjustdata; }
    public BigDecimal getFinaldata() { return finaldata; }
    public void setFinaldata(BigDecimal finaldata) { this.finaldata = finaldata; }
    public BigDecimal getSubmitValue() { return submitValue; }
    public void setSubmitValue(BigDecimal submitValue) { this.submitValue = submitValue; }
    public String getPreiod() { return preiod; }
    public void setPreiod(String preiod) { this.preiod = preiod; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public String getOrgnumber() { return orgnumber; }
    public String getAccountNumber() { return accountNumber; }
    public String getCurrencyNumber() { return currencyNumber; }
    public void setCurrencyNumber(String currencyNumber) { this.currencyNumber = currencyNumber; }
    public String getYearNumber() { return yearNumber; }
    public void setYearNumber(String yearNumber) { this.yearNumber = yearNumber; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public String getChangetypeNumber() { return changetypeNumber; }
    public void setChangetypeNumber(String changetypeNumber) { this.changetypeNumber = changetypeNumber; }
    public String getDatatypeNumber() { return datatypeNumber; }
    public void setDatatypeNumber(String datatypeNumber) { this.datatypeNumber = datatypeNumber; }
    public void setScenarioNumber(String scenarioNumber) { this.scenarioNumber = scenarioNumber; }
    public void setProcess(String process) { this.process = process; }
    public void setAuditTrailNumber(String auditTrailNumber) { this.auditTrailNumber = auditTrailNumber; }
    public void setInternalCompanyNumber(String internalCompanyNumber) { this.internalCompanyNumber = internalCompanyNumber; }
    public String getMetricNumber() { return metricNumber; }
    public void setMetricNumber(String metricNumber) { this.metricNumber = metricNumber; }
    public void setBillNumber(String billNumber) { this.billNumber = billNumber; }
    public Map<String, String> getCustomdimMap() { return customdimMap; }
    public void setCustomdimMap(Map<String, String> customdimMap) { this.customdimMap = customdimMap; }
    public Map<String, String> getCustomdimMemberMap() { return customdimMemberMap; }
    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) { this.customdimMemberMap = customdimMemberMap; }
    public void setModel(Long model) { this.model = model; }
    public void setBizmodel(Long bizmodel) { this.bizmodel = bizmodel; }
}

package kd.epm.eb.common.centralapproval;

/** A row of entry centralapprptentity: the apply bill (reportbillno) or collect bill (sumbillno) approved. */
public class ApproveBillEntry {

    private String reportBillNo;
    private String sumBillNo;

    public ApproveBillEntry(String reportBillNo, String sumBillNo) {
        this.reportBillNo = reportBillNo;
        this.sumBillNo = sumBillNo;
    }

    public String getReportBillNo() {
        return reportBillNo;
    }

    public String getSumBillNo() {
        return sumBillNo;
    }
}

package kd.epm.eb.business.dataintegration.entity;

/** One mapping of a general-ledger scheme: the target dimension and the member it maps to, in a view. */
public class DataIntegrationDimMap {

    private String dimtarget;
    private Long dimmembviewid;
    private String dimmembnum;

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }

    public Long getDimmembviewid() {
        return dimmembviewid;
    }

    public void setDimmembviewid(Long dimmembviewid) {
        this.dimmembviewid = dimmembviewid;
    }

    public String getDimmembnum() {
        return dimmembnum;
    }

    public void setDimmembnum(String dimmembnum) {
        this.dimmembnum = dimmembnum;
    }
}

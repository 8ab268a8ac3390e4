package kd.epm.eb.common.applyTemplate;

/** A dimension placed on an apply template's panel, with the member it is fixed to (for hidden dimensions). */
public class TempDimConfig {

    private String panel;
    private String dimnumber;
    private String membernumber;
    private Long viewid;

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getMembernumber() {
        return membernumber;
    }

    public void setMembernumber(String membernumber) {
        this.membernumber = membernumber;
    }

    public Long getViewid() {
        return viewid;
    }

    public void setViewid(Long viewid) {
        this.viewid = viewid;
    }
}

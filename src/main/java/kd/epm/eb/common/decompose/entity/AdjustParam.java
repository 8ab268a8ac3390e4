/*
 * Holds the canunsubmit flag, false until set; CommonUtils fills it per model.
 */
package kd.epm.eb.common.decompose.entity;

/** 审批调整参数 */
public class AdjustParam {

    private boolean canunsubmit;

    public boolean isCanunsubmit() {
        return canunsubmit;
    }

    public void setCanunsubmit(boolean canunsubmit) {
        this.canunsubmit = canunsubmit;
    }
}

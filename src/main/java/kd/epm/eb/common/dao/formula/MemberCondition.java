/*
 * Mutable pair of a view id and a member number, both null until set; nothing ties the number to
 * the view or validates either value.
 */
package kd.epm.eb.common.dao.formula;

/** A member picked by number, in a view. */
public class MemberCondition {

    private String viewId;
    private String number;

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

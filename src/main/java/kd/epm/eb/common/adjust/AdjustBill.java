/*
 * Holds an adjustment bill's model reference, bill type, audit and actual flags, and its detail
 * rows, and the services read those rows with their dimension coordinates.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An adjustment bill as the services see it: its detail rows with their cube coordinates. */
public class AdjustBill {

    private final Ref model;
    private final String billType;
    /**
     * getRows returns this list itself, so callers fill the bill by adding to it; it starts empty
     * and is never null.
     */
    private final List<Row> rows = new ArrayList<>();
    private boolean audit;
    private boolean actual;

    public AdjustBill(long modelId, String billType) {
        // The model id is wrapped in a Ref, so callers read it as getModel().getId().
        this.model = new Ref(modelId);
        this.billType = billType;
    }

    public Ref getModel() {
        return model;
    }

    public String getBillType() {
        return billType;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public boolean isActual() {
        return actual;
    }

    /** getRowBudgetData then gives the executed amounts. */
    public void setActual(boolean actual) {
        this.actual = actual;
    }

    /**
     * An id-only reference whose constructor is package-private, so only code in this package
     * creates one, as AdjustBill does for its model.
     */
    public static class Ref {

        private final Long id;

        Ref(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }

    /** index: the row's position in adjdetailentity; dims: dimension number -> member number. */
    public static class Row {

        public final int index;
        public final String group;
        /**
         * The map is stored as passed, not copied, so later changes to it show through the row.
         */
        public final Map<String, String> dims;
        public final BigDecimal adjust;
        public final BigDecimal submit;

        public Row(int index, String group, Map<String, String> dims, BigDecimal adjust, BigDecimal submit) {
            this.index = index;
            this.group = group;
            this.dims = dims;
            this.adjust = adjust;
            this.submit = submit;
        }
    }
}

/*
 * A mutable bean that carries an apply template's id, number and name together with the entry
 * table and columns a bill's entry reads. No field has a starting value, so every getter returns
 * null until its setter has been called, and columnIndex maps a column key to its row position.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import java.util.Map;

/** An apply template as a bill's entry reads it: its table, its columns and where each column sits in a row. */
public class EntryTemplateConfig {

    private Long templateID;
    private String number;
    private String name;
    private String entryTable;
    private List<BaseColumn> entryColumns;
    private Map<String, Integer> columnIndex;
    private String orgColumnKey;

    public Long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(Long templateID) {
        this.templateID = templateID;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    /**
     * The list is stored as passed, so the caller and this config share it.
     */
    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    /**
     * The map is stored as passed, not copied, so later changes the caller makes to it show here.
     */
    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }

    public String getOrgColumnKey() {
        return orgColumnKey;
    }

    public void setOrgColumnKey(String orgColumnKey) {
        this.orgColumnKey = orgColumnKey;
    }
}

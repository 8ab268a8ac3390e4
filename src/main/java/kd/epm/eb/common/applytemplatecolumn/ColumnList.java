package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An apply template's columns, and the full table name of each grid (mainentryentity, bizentryentity). */
public class ColumnList implements Serializable {

    private List<BaseColumn> columns = new ArrayList<>();
    private Map<String, String> entityinfomap = new LinkedHashMap<>();

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }
}

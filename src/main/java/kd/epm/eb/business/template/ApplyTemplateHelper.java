package kd.epm.eb.business.template;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The tables behind an apply template's grids. A full table name is a 9-character prefix (t_eb_ath_ for the main
 * grid, t_eb_ate_ for the business grid) and the base name. Each table has fid, fbillid, fseq and one column
 * f<key> per template column: text for text columns, the member id for member columns, an amount otherwise.
 */
public class ApplyTemplateHelper {

    private static final DBRoute ROUTE = DBRoute.of("epm");

    public static String createBillEntityTable(List<BaseColumn> columns, String baseTableName, boolean isBizEntry) {
        String table = (isBizEntry ? "t_eb_ate_" : "t_eb_ath_") + baseTableName;
        DB.execute(ROUTE, "DROP TABLE IF EXISTS " + table);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table)
                .append(" (fid BIGINT NOT NULL PRIMARY KEY, fbillid BIGINT NOT NULL DEFAULT 0, fseq INT NOT NULL DEFAULT 0");
        for (BaseColumn column : columns) {
            sql.append(", ").append(columnDef(column));
        }
        DB.execute(ROUTE, sql.append(")").toString());
        return table;
    }

    public static void addColumnsToEntryTable(List<BaseColumn> columns, String fullTableName) {
        for (BaseColumn column : columns) {
            DB.execute(ROUTE, "ALTER TABLE " + fullTableName + " ADD COLUMN IF NOT EXISTS " + columnDef(column));
        }
    }

    private static String columnDef(BaseColumn column) {
        String type = column instanceof TextColumn ? "VARCHAR(255) DEFAULT ''"
                : StringUtils.isNotEmpty(column.getDimnumber()) ? "BIGINT DEFAULT 0" : "DECIMAL(23,10) DEFAULT 0";
        return "f" + column.getKey() + " " + type;
    }
}

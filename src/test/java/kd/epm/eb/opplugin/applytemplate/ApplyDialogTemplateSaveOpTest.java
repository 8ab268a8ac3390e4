/*
 * Tests the apply template save operation on three templates in one call. The world holds a model,
 * tables left by earlier saves, the current user's column-width settings and a stale member quote.
 * The save must take column widths from the user setting, create or alter the header and entry
 * tables, and rewrite the member quotes. columns lists a table's columns from the database
 * catalogue, and quotes renders a template's quote rows for comparison. MODEL is also used by
 * other tests.
 */
package kd.epm.eb.opplugin.applytemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

public class ApplyDialogTemplateSaveOpTest {

    /** One model: Entity (E01), Account (A01, A02 only in view 900), Metric (Amount), Project (P01); dataset 50. */
    public static final String MODEL = """
        "epm_model": [{"id": 1, "number": "M1"}],
        "epm_dimension": [{"id": 11, "number": "Entity", "model": 1}, {"id": 12, "number": "Account", "model": 1},
          {"id": 13, "number": "Metric", "model": 1}, {"id": 14, "number": "Project", "model": 1}],
        "epm_member": [{"id": 111, "number": "E01", "model": 1, "dimension": 11}, {"id": 121, "number": "A01", "model": 1, "dimension": 12},
          {"id": 122, "number": "A02", "model": 1, "dimension": 12, "view": 900}, {"id": 131, "number": "Amount", "model": 1, "dimension": 13},
          {"id": 141, "number": "P01", "model": 1, "dimension": 14}],
        "eb_dataset": [{"id": 50, "model": 1, "dimensions": [{"dimension": 11}, {"dimension": 12}, {"dimension": 13}]},
          {"id": 51, "model": 1, "dimensions": [{"dimension": 14}]}],
        """;

    /**
     * The column layout is a single-quoted JSON literal inside the world text. The two %s are the
     * main and entry table names, filled with empty strings for a template that has no tables yet.
     * org and remark are header ("h") columns and amount is an entry ("e") column.
     */
    private static final String COLS = """
        '{"columns": [{"key": "org", "width": 100, "category": "h", "dimnumber": "Entity"}, {"type": "text", "key": "remark", "category": "h"},
          {"key": "amount", "width": 90, "category": "e"}], "entityinfomap": {"mainentryentity": "%s", "bizentryentity": "%s"}}'""";

    @Test
    void saveBuildsTablesWidthsAndQuotes() {
        // Templates 2002 and 2003 both point at the same pre-created tables: old1 holds an
        // unrelated fgone column and old2 holds famount.
        String old = COLS.formatted("t_eb_ath_old1", "t_eb_ate_old2");
        World.load("""
            {"sql": ["CREATE TABLE t_eb_ath_old1 (fid BIGINT PRIMARY KEY, fgone INT)", "CREATE TABLE t_eb_ate_old2 (fid BIGINT PRIMARY KEY, famount INT)"],
            %s
            "bos_usersetting": [{"user": 10, "key": "eb_applytemplate_dimarea.FormSetting",
              "value": '{"bizentryentity": {"cw": {"org": 120, "amount": 60}}, "mainentryentity": {"cw": {"org": 150}}}'}],
            "eb_memberquote": [{"id": 9, "resourcetype": "ApplyTemplate", "resource": 2001, "member": 999}],
            "eb_applytemplate": [
              {"id": 2001, "model": {"id": 1}, "dataset": {"id": 50}, "templatestatus": 1, "entrycfgjson_tag": %s,
               "cachedata_tag": '[{"panel": "hidedim", "dimnumber": "Account", "membernumber": "A02", "viewid": 900}, {"panel": "pagedim", "dimnumber": "Project"}]'},
              {"id": 2002, "model": {"id": 1}, "templatestatus": 1, "entrycfgjson_tag": %s},
              {"id": 2003, "model": {"id": 1}, "templatestatus": 0, "entrycfgjson_tag": %s}]}
            """.formatted(MODEL, COLS.formatted("", ""), old, old));
        // The width settings in bos_usersetting belong to user 10, so that user must be current
        // before the save for the widths to be picked up.
        RequestContext.get().setCurrUserId(10);
        OperateOption option = OperateOption.create();
        // Marks amount as a column key that already exists.
        option.setVariableValue("oldColumnKeys", "[\"amount\"]");
        assertTrue(RunOperation.run("eb_applytemplate", "save", new Object[]{2001L, 2002L, 2003L}, option).isSuccess());

        ColumnList first = JSON.parseObject(MemoryStore.get("eb_applytemplate", 2001L).getString("entrycfgjson_tag"), ColumnList.class);
        // Org gets 150 from the mainentryentity setting and amount gets 60 from the bizentryentity
        // setting. Each width is read from the setting of the table that the column's category
        // goes to, so the 120 given for org under bizentryentity is not used.
        assertEquals(List.of(150, 60), List.of(first.getColumns().get(0).getWidth(), first.getColumns().get(2).getWidth()));
        String main = first.getEntityinfomap().get("mainentryentity");
        // "t_eb_ath_" is 9 characters, so a length of 17 means a generated name with 8 more
        // characters rather than the empty stored name.
        assertTrue(main.startsWith("t_eb_ath_") && main.length() == 17, main);
        // Each table gets fid, fbillid and fseq first, then one column per key of its category,
        // prefixed with f.
        assertEquals("fid fbillid fseq forg fremark", columns(main));
        assertEquals("fid fbillid fseq famount", columns(first.getEntityinfomap().get("bizentryentity")));
        // 2002 (status SAVE) recreates the stored tables; 2003 then adds only the columns that are not old
        assertEquals("fid fbillid fseq forg fremark", columns("t_eb_ath_old1"));
        assertEquals("fid fbillid fseq famount", columns("t_eb_ate_old2"));

        // For 2001 the order is the dataset, then the hidden Account member A02 in its view 900,
        // then the Entity dimension. The stale quote for member 999 has been removed, and the page
        // dimension Project adds nothing.
        assertEquals(List.of("DATASET:50@0", "MEMBER:122@900", "DIMENSION:11@0"), quotes(2001L));
        // a template without hidden dimensions gets none of the previous one's
        assertEquals(List.of("DIMENSION:11@0"), quotes(2002L));
    }

    /**
     * Each quote becomes "membertype:member@view" in store order, so comparisons check order and
     * count as well as content.
     */
    private static List<String> quotes(long resource) {
        return MemoryStore.rows("eb_memberquote").stream().filter(q -> q.getLong("resource") == resource)
                .map(q -> q.getString("membertype") + ":" + q.getLong("member") + "@" + q.getLong("view")).collect(Collectors.toList());
    }

    /**
     * The query matches the upper-cased table name, and the result is the column names in ordinal
     * order, lower-cased and joined by spaces.
     */
    private static String columns(String table) {
        return DB.query(DBRoute.of("epm"), "select column_name from information_schema.columns where table_name = ? order by ordinal_position",
                table.toUpperCase()).stream().map(r -> r.get("column_name").toString().toLowerCase()).collect(Collectors.joining(" "));
    }
}

/*
 * Checks that saving analysis functions reads the steps in allstepdata_tag and records which
 * dimensions the param and function steps use. It also writes one member quote per member plus one
 * dimension quote per step. Function 6003 has no step data.
 */
package kd.epm.eb.opplugin.analysisReport.function;

import static kd.epm.eb.opplugin.applytemplate.ApplyDialogTemplateSaveOpTest.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;

class AnalyseRptFunctionSaveOpTest {

    @Test
    void saveWritesQuotedDimensionsAndQuotes() {
        World.load("{" + MODEL + """
            "eb_analysefunction": [
              {"id": 6001, "model": {"id": 1}, "bizmodel": {"id": 7}, "allstepdata_tag": '{"steps": [
                {"steptype": "param", "dimnumber": "Entity", "members": [{"viewId": "0", "number": "E01"}]},
                {"steptype": "function", "dimnumber": "Metric", "members": [{"number": "Amount"}]},
                {"steptype": "function", "dimnumber": "Account", "members": [{"viewId": "900", "number": "A02"}, {"number": "A01"}]}]}'},
              {"id": 6002, "model": {"id": 1}, "allstepdata_tag": '{"steps": [{"steptype": "param", "dimnumber": "Project", "members": [{"number": "P01"}]}]}'},
              {"id": 6003, "model": {"id": 1}}]}
            """);
        assertTrue(RunOperation.run("eb_analysefunction", "save", new Object[]{6001L, 6002L, 6003L}, null).isSuccess());
        // Each line joins id, refparamdimnums and reffunctiondimnums with spaces; the Metric step
        // of 6001 is quoted below but does not appear in reffunctiondimnums, and empty fields
        // leave trailing spaces.
        assertEquals(List.of("6001 Entity Account", "6002 Project ", "6003  "), MemoryStore.rows("eb_analysefunction").stream()
                .map(r -> r.getLong("id") + " " + r.getString("refparamdimnums") + " " + r.getString("reffunctiondimnums")).collect(Collectors.toList()));
        // Quotes follow step order, each step's members first and then its dimension; viewId 900
        // is kept as the view, a missing or "0" viewId gives 0, and the ids come from the MODEL
        // fragment.
        assertEquals(List.of("6001 MEMBER:111@0", "6001 DIMENSION:11@0", "6001 MEMBER:131@0", "6001 DIMENSION:13@0", "6001 MEMBER:122@900",
                "6001 MEMBER:121@0", "6001 DIMENSION:12@0", "6002 MEMBER:141@0", "6002 DIMENSION:14@0"), MemoryStore.rows("eb_memberquote").stream()
                .map(q -> q.getLong("resource") + " " + q.getString("membertype") + ":" + q.getLong("member") + "@" + q.getLong("view"))
                .collect(Collectors.toList()));
    }
}

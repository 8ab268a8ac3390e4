/*
 * Tests how saving integration schemes, outbound schemes and map catalogues writes member quotes
 * or refuses rows. Each test loads the shared MODEL plus its own entities and runs save. quotes
 * renders each quote of one resource as "resourcetype membertype:member@view" in store order, so
 * the assertions check order and count as well as content.
 */
package kd.epm.eb.opplugin.dataIntegration;

import static kd.epm.eb.opplugin.applytemplate.ApplyDialogTemplateSaveOpTest.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.RunOperation;
import kd.bos.example.World;
import kd.bos.orm.store.MemoryStore;

class MbgDataIntegrationSaveQuoteOpTest {

    /**
     * Every scheme gets the same metric mapping to the Amount member, id 131.
     */
    private static final String METRIC = "\"metricmapentity\": [{\"metricsource\": \"amt\", \"metrictarget\": \"Amount\"}]";

    static List<String> quotes(long resource) {
        return MemoryStore.rows("eb_memberquote").stream().filter(q -> q.getLong("resource") == resource)
                .map(q -> q.getString("resourcetype") + " " + q.getString("membertype") + ":" + q.getLong("member") + "@" + q.getLong("view"))
                .collect(Collectors.toList());
    }

    @Test
    void saveSchemesQuotesTheirMappings() {
        // Dataset 50 holds Entity, Account and Metric, and dataset 51 holds only Project. A02
        // exists only in view 900, and the stale quote 9 of scheme 3001 must not survive the save.
        World.load("{" + MODEL + """
            "eb_memberquote": [{"id": 9, "resourcetype": "IntegrationScheme", "resource": 3001, "member": 999}],
            "eb_dataintegration": [
              {"id": 3001, "modelid": {"id": 1}, "datasetid": {"id": 50}, "schemetype": "custom", %1$s,
               "dimmapentity": [{"dimsource": "o", "dimtarget": "Entity", "dimmembnum": "E01"},
                 {"dimsource": "a", "dimtarget": "Account", "dimmembnum": "A02", "dimmemberview": {"id": 900}},
                 {"dimsource": "x", "dimtarget": "Account", "dimmembnum": "NONE"}],
               "interangeentry": [{"rangedimnum": "Entity", "rangegetvalway": "scheme", "rangememrangejson": '[{"viewId": "0", "number": "E01"}]'},
                 {"rangedimnum": "Account", "rangegetvalway": "all"}]},
              {"id": 3002, "modelid": {"id": 1}, "datasetid": {"id": 50}, "schemetype": "gl", %1$s, "dimmapscheme_entry": [{"dimmemmapjson":
                 '[{"dimtarget": "Account", "dimmembviewid": 900, "dimmembnum": "A02"}, {"dimtarget": "Entity", "dimmembnum": "E99"}]'}]},
              {"id": 3003, "modelid": {"id": 1}, "datasetid": {"id": 50}, "schemetype": "bcm", %1$s,
               "bcmdimmapentity": [{"bcmdimtarnumber": "Entity", "bcmpointtarmem": "E01"}, {"bcmdimtarnumber": "Project", "bcmpointtarmem": "P01"}]},
              {"id": 3004, "modelid": {"id": 1}, "schemetype": "custom", %1$s, "dimmapentity": [{"dimsource": "o", "dimtarget": "Entity", "dimmembnum": "E01"}]},
              {"id": 3005, "modelid": {"id": 1}, "datasetid": {"id": 51}, "schemetype": "custom", %1$s, "dimmapentity": [{"dimsource": "p", "dimtarget": "Project", "dimmembnum": "P01"}]}]}
            """.formatted(METRIC));
        assertTrue(RunOperation.run("eb_dataintegration", "save", new Object[]{3001L, 3002L, 3003L, 3004L, 3005L}, null).isSuccess());
        String s = "IntegrationScheme ";
        // E01 (111) is quoted twice, once from its mapping row and once from the Entity range, so
        // quotes from different sources are not merged. The stale member 999 is gone.
        assertEquals(List.of(s + "DATASET:50@0", s + "MEMBER:111@0", s + "MEMBER:122@900", s + "DIMENSION:12@0", s + "MEMBER:131@0",
                s + "MEMBER:111@0", s + "DIMENSION:11@0"), quotes(3001));
        // The gl scheme quotes A02 in view 900 from its mapping JSON, but E99, which is absent
        // from the model, adds no member quote.
        assertEquals(List.of(s + "DATASET:50@0", s + "MEMBER:122@900", s + "DIMENSION:11@0"), quotes(3002));
        // Project is not in the dataset
        assertEquals(List.of(s + "DATASET:50@0", s + "MEMBER:111@0"), quotes(3003));
        // 3004 has no dataset and gets no quotes at all, not even for its E01 mapping.
        assertEquals(List.of(), quotes(3004));
        // each scheme's own dataset, though the model is the same
        assertEquals(List.of(s + "DATASET:51@0", s + "MEMBER:141@0"), quotes(3005));
    }

    @Test
    void saveOutSchemesQuotesDatasetSourcesAndRanges() {
        World.load("{" + MODEL + """
            "input": {"eb_integrationout": [
              {"id": 4001, "modelid": {"id": 1}, "datasetid": {"id": 50}, "dimmapentity": [{"dimsource": "Entity"}, {"dimsource": "Nope"}],
               "interangeentry": [{"rangedimnum": "Account", "rangegetvalway": "scheme",
                 "rangememrangejson": '[{"viewId": "900", "number": "A02"}, {"viewId": "0", "number": "A01"}]'}]},
              {"number": "NEW", "modelid": {"id": 1}, "dimmapentity": [{"dimsource": "Project"}]}]}}
            """);
        // Both outbound schemes come from the input block, and the second has no id yet.
        assertTrue(RunOperation.run("eb_integrationout", "save", new Object[0], null).isSuccess());
        // The dataset and the mapped source dimension Entity are filed as IntegrationOut, while
        // the Account range members and dimension are filed as IntegrationScheme. The source
        // "Nope" matches no dimension and adds nothing.
        assertEquals(List.of("IntegrationOut DATASET:50@0", "IntegrationOut DIMENSION:11@0", "IntegrationScheme MEMBER:122@900",
                "IntegrationScheme MEMBER:121@0", "IntegrationScheme DIMENSION:12@0"), quotes(4001));
        // a new scheme's quotes are filed under the id that it is stored with
        long newId = MemoryStore.rows("eb_integrationout").get(1).getLong("id");
        assertEquals(List.of("IntegrationOut DIMENSION:14@0"), quotes(newId));
    }

    @Test
    void mapCatalogSaveRefusesEmptyNumberMissingModelAndDuplicate() {
        // C01 and C06 are stored. The input has a valid C02, one row with no number, one with no
        // model, " C01 " with spaces, and a C01 that reuses stored id 5006.
        World.load("{" + MODEL + """
            "eb_integrationmapcat": [{"id": 5001, "number": "C01", "modelid": {"id": 1}}, {"id": 5006, "number": "C06", "modelid": {"id": 1}}],
            "input": {"eb_integrationmapcat": [{"id": 5002, "number": "C02", "modelid": {"id": 1}}, {"id": 5003, "modelid": {"id": 1}},
              {"id": 5004, "number": "C03"}, {"id": 5005, "number": " C01 ", "modelid": {"id": 1}}, {"id": 5006, "number": "C01", "modelid": {"id": 1}}]}}
            """);
        OperationResult result = RunOperation.run("eb_integrationmapcat", "save", new Object[0], null);
        assertFalse(result.isSuccess());
        // There is one message per bad row, in input order. " C01 " counts as a duplicate of C01
        // while its message keeps the number as typed, and id 5006 is refused even though the
        // clash is with a number it does not hold.
        assertEquals(List.of("编码不能为空。", "预算体系不允许为空，请选择填写。", "编码“ C01 ”已存在于该体系中。", "编码“C01”已存在于该体系中。"),
                result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        // Only 5002 joins the stored rows, and the refused rows are not written.
        assertEquals(List.of(5001L, 5006L, 5002L), MemoryStore.rows("eb_integrationmapcat").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }
}

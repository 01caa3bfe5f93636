/*
 * Tests how imported business-data entries are related to submitted business data, against an
 * in-memory store cleared before each test. It first collects person-relation and item ids from
 * imported entries, then queries submitted data grouped under keys made from relation and item ids
 * (or person, payroll group and item), and finally builds an unsaved relation record between an
 * import and the latest submitted row. setUp saves one relation for person 5, a cycle item and a
 * non-cycle item, a period, and a dimension with payroll group 20; every submitted row references
 * the relation, period and dimension.
 */
package kd.swc.hpdi.business.helper;

import static kd.swc.hpdi.business.helper.BizDataBillCheckTest.d;
import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Relating imported business data to the latest submitted business data. */
class BizDataRelationHelperTest {

    private DynamicObject rel;
    private DynamicObject cycle;
    private DynamicObject plain;
    private DynamicObject period;
    private DynamicObject dim;

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
        rel = save(create("hrpi_empposorgrel", "person", 5L));
        cycle = save(create("hpdi_bizitem", "cycle", true));
        plain = save(create("hpdi_bizitem", "cycle", false));
        period = save(create("hsbs_calperiod", "name", "P1"));
        dim = save(create("hpdi_bizdatadim", "payrollgroup", 20L));
    }

    /**
     * Bill type "1" and the shared period and dimension let the same rows be found both by
     * relation and by dimension.
     */
    private DynamicObject submitted(String code, DynamicObject item, String status, String effective, String expiry) {
        return save(create("hpdi_bizdata", "bizdatacode", code, "empposorgrel", rel, "bizitem", item,
            "billtype", "1", "bizdatastatus", status, "effectivedate", d(effective),
            "expirydate", expiry == null ? null : d(expiry), "calperiod", period, "bizdatadim", dim));
    }

    /**
     * The entry is never saved; its detail row always uses the cycle item, and its code IMP1 is
     * the one passed as currently importing.
     */
    private DynamicObject imported(String effective, String expiry) {
        DynamicObject entry = create("hpdi_bizdatabillent", "bizdatacode", "IMP1", "empposorgrel", rel);
        DynamicObject detail = entry.getDynamicObjectCollection("entryentity").addNew();
        detail.set("bizitem", cycle);
        detail.set("effectivedate", d(effective));
        detail.set("expirydate", expiry == null ? null : d(expiry));
        return entry;
    }

    private static List<String> codes(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getString("bizdatacode")).collect(Collectors.toList());
    }

    @Test
    void relatesAnImportedRowToTheLatestSubmittedData() {
        // S1 and S2 are cycle data with status "1", S3 has status "5", IMP1 reuses the importing
        // code, and N1 belongs to the non-cycle item.
        submitted("S1", cycle, "1", "2024-01-01", null);
        submitted("S2", cycle, "1", "2024-03-01", null);
        submitted("S3", cycle, "5", "2024-03-15", null);
        submitted("IMP1", cycle, "1", "2024-03-20", null);
        submitted("N1", plain, "1", "2024-02-01", null);
        DynamicObject excel = imported("2024-04-01", null);
        Set<Long> relIds = new HashSet<>();
        Set<Long> itemIds = new HashSet<>();
        BizDataRelationHelper.getEmpRelsAndItems(Collections.singletonList(excel), relIds, itemIds);
        assertEquals(Collections.singleton(rel.getLong("id")), relIds);
        assertEquals(Collections.singleton(cycle.getLong("id")), itemIds);
        // Adding the non-cycle item lets the following queries show which flag and period
        // arguments include it.
        itemIds.add(plain.getLong("id"));
        Set<String> importing = Collections.singleton("IMP1");

        // Keys are the decimal ids concatenated with no separator.
        String key = "" + rel.getLong("id") + cycle.getLong("id");
        String plainKey = "" + rel.getLong("id") + plain.getLong("id");
        // With the flag true and no periods, only the cycle item's key appears, holding S2 then S1
        // (later effective date first). S3 with status "5" and the row whose code is being
        // imported are left out.
        Map<String, List<DynamicObject>> cycleOnly =
            BizDataRelationHelper.getSubmitBizData(relIds, itemIds, null, importing, true);
        assertEquals(Collections.singleton(key), cycleOnly.keySet());
        assertEquals(Arrays.asList("S2", "S1"), codes(cycleOnly.get(key)));
        // N1 is returned only when period ids are given with the flag false; the same call without
        // periods returns nothing for the non-cycle key.
        Map<String, List<DynamicObject>> inPeriods = BizDataRelationHelper.getSubmitBizData(relIds, itemIds,
            Collections.singleton(period.getLong("id")), importing, false);
        assertEquals(Arrays.asList("N1"), codes(inPeriods.get(plainKey)));
        assertNull(BizDataRelationHelper.getSubmitBizData(relIds, itemIds, null, importing, false).get(plainKey));
        Map<String, List<DynamicObject>> byDim = BizDataRelationHelper.getSubmitBizDataByDim(
            Collections.singleton(5L), Collections.singleton(20L), itemIds, importing);
        // The dimension key concatenates person 5, payroll group 20 and the item id.
        assertEquals(Arrays.asList("S2", "S1"), codes(byDim.get("520" + cycle.getLong("id"))));

        // S2 has no expiry and starts before the import's 04-01, which gives case A with conflict
        // flag "B". The bill number comes from the map, and nothing is written to the store.
        DynamicObject relation = BizDataRelationHelper.setRelationShip(Collections.singletonMap("billno", "B9"),
            cycleOnly.get(key).get(0), excel);
        assertEquals("A", excel.getString("relationdata"));
        assertEquals("B", relation.getString("isconfilct"));
        assertEquals("B9", relation.getString("billno"));
        assertEquals("IMP1", relation.getString("bizdatacode"));
        assertEquals("S2", relation.getString("relationbizdatacode"));
        assertEquals(0, ORM.create().query("hpdi_bizdatarelation", null, null).length);
    }

    @Test
    void relationCaseCOrNoRelation() {
        DynamicObject last = submitted("S2", cycle, "1", "2024-03-01", "2024-03-31");
        DynamicObject same = imported("2024-03-01", null);
        // An import starting on the same day as the last data gives case C with conflict flag "A";
        // with a null map the bill number is an empty string.
        DynamicObject relation = BizDataRelationHelper.setRelationShip(null, last, same);
        assertEquals("C", same.getString("relationdata"));
        assertEquals("A", relation.getString("isconfilct"));
        assertEquals("", relation.getString("billno"));

        // Cases A need the import to start within the last data's validity and end no earlier.
        DynamicObject within = imported("2024-03-10", "2024-04-30");
        assertEquals("S2", BizDataRelationHelper.setRelationShip(null, last, within).getString("relationbizdatacode"));
        assertEquals("A", within.getString("relationdata"));
        // A start after the last expiry of 03-31, or an end (03-20) before it, gives no relation
        // and leaves relationdata unset; a null last record also gives null.
        for (DynamicObject none : Arrays.asList(imported("2024-04-01", null), imported("2024-03-10", "2024-03-20"))) {
            assertNull(BizDataRelationHelper.setRelationShip(null, last, none));
            assertNull(none.getString("relationdata"));
        }
        assertNull(BizDataRelationHelper.setRelationShip(null, null, same));
    }
}

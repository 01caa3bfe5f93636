/*
 * Drives the one-off task that links collaboration tasks, task-center entries and summary verify
 * bills to business apps, using raw tables through DB. A rule row points to a payroll template and
 * a template points to an app. An entry reaches its rule by its rule version id, or by its rule id
 * when the version is 0, and the entry class must match the rule's class. The app found this way
 * is written as FID/app pairs into the *APP link tables. Summary bills also get their task-center
 * and collaboration-task ids copied into the VERMUL tables. Reruns add no duplicate rows.
 */
package kd.swc.hpdi.business.task;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.PlainScheduleManager;

class CloudCollaMultiBizAppUpdateTaskTest {

    /**
     * Every hpdi table the task reads or writes; setUp empties all of them so rows() shows only
     * links made by the current test.
     */
    private static final String[] TABLES = {"T_HPDI_COLLARULESAL", "T_HPDI_COLLARULECDM", "T_HPDI_COLLARULETAX",
        "T_HPDI_COLLARULECSI", "T_HPDI_COLLATASK", "T_HPDI_COLLATASKENT", "T_HPDI_COLLATASKAPP", "T_HPDI_TASKCENTER",
        "T_HPDI_TASKCENTERENT", "T_HPDI_TASKCENTERAPP", "T_HPDI_SUMMARYVBILL", "T_HPDI_SUMVBCRENT",
        "T_HPDI_SUMVBILLAPP", "T_HPDI_VERMULTASKCENTER", "T_HPDI_VERMULCOLLATASK"};

    private static final String SAL = "hpdi_collarulesal";

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
        for (String table : TABLES) {
            sql("hpdi", "DELETE FROM " + table);
        }
        // Templates live on the swc route, so their table is cleared there separately.
        sql("swc", "DELETE FROM T_HSBS_PAYROLLACTGTPL");
        // Forgets disabled plans so isDisabled reflects only this test's run.
        PlainScheduleManager.getInstance().clear();
    }

    @Test
    void linksTasksAndBillsToTheAppsOfTheirRules() {
        // template (store, copied by the hsbs refresh) -> app; rule 101 -> template
        long tplId = template("app-sal");
        // The columns are the rule id, then its template id.
        sql("hpdi", "INSERT INTO T_HPDI_COLLARULESAL VALUES (?, ?)", 101L, tplId);
        // The last column is the rule version id, here rule 101.
        sql("hpdi", "INSERT INTO T_HPDI_COLLATASKENT(FID, FCOLLARULECLASS, FCOLLARULEVID) VALUES (?, ?, ?)", 201L, SAL, 101L);
        sql("hpdi", "INSERT INTO T_HPDI_COLLATASK VALUES (?)", 201L);
        sql("hpdi", "INSERT INTO T_HPDI_TASKCENTERENT(FID, FCOLLARULECLASS, FCOLLARULEVID) VALUES (?, ?, ?)", 301L, SAL, 101L);
        sql("hpdi", "INSERT INTO T_HPDI_TASKCENTER VALUES (?)", 301L);
        // Bill 401 references task center 301 and collaboration task 201.
        sql("hpdi", "INSERT INTO T_HPDI_SUMMARYVBILL VALUES (?, ?, ?)", 401L, 301L, 201L);
        // The bill's entry names the rule class and id, which is how bill 401 gets the rule's app.
        sql("hpdi", "INSERT INTO T_HPDI_SUMVBCRENT VALUES (?, ?, ?)", 401L, SAL, 101L);
        run();
        assertEquals("[201:app-sal]", rows("T_HPDI_COLLATASKAPP"));
        assertEquals("[301:app-sal]", rows("T_HPDI_TASKCENTERAPP"));
        assertEquals("[401:app-sal]", rows("T_HPDI_SUMVBILLAPP"));
        // The two VERMUL tables copy the bill's task-center id and collaboration-task id.
        assertEquals("[401:301]", rows("T_HPDI_VERMULTASKCENTER"));
        assertEquals("[401:201]", rows("T_HPDI_VERMULCOLLATASK"));
        // The plan id is used exactly as it stands.
        assertTrue(PlainScheduleManager.getInstance().isDisabled("4=H+ZQE=AMOK"));
    }

    @Test
    void fallsBackToTheRuleIdSkipsTemplatesWithoutAppAndAddsNothingOnRerun() {
        sql("hpdi", "INSERT INTO T_HPDI_COLLARULESAL VALUES (?, ?)", 101L, template("app-sal"));
        // template(null) has no app, so rule 102 can yield no link.
        sql("hpdi", "INSERT INTO T_HPDI_COLLARULECDM VALUES (?, ?)", 102L, template(null));
        sql("hpdi", "INSERT INTO T_HPDI_TASKCENTER VALUES (?)", 301L);
        sql("hpdi", "INSERT INTO T_HPDI_TASKCENTER VALUES (?)", 302L);
        String ent = "INSERT INTO T_HPDI_TASKCENTERENT VALUES (?, ?, ?, ?)";
        // no rule version: the rule id counts; the rule's template has no app; the class must match too
        sql("hpdi", ent, 301L, SAL, 0L, 101L);
        // The version id 102 leads to the template without an app, so this entry adds nothing.
        sql("hpdi", ent, 302L, "hpdi_collarulecdm", 102L, 0L);
        // Rule id 101 belongs to a salary rule, but the class here is hpdi_collarulecdm, so the
        // entry matches no rule.
        sql("hpdi", ent, 302L, "hpdi_collarulecdm", 0L, 101L);
        sql("hpdi", "INSERT INTO T_HPDI_SUMMARYVBILL VALUES (?, ?, ?)", 401L, 301L, 0L);
        sql("hpdi", "INSERT INTO T_HPDI_SUMMARYVBILL VALUES (?, ?, ?)", 402L, 302L, 0L);
        sql("hpdi", "INSERT INTO T_HPDI_SUMVBCRENT VALUES (?, ?, ?)", 401L, SAL, 101L);
        // A 402:302 pair exists already (row key 9); after the run it still appears once.
        sql("hpdi", "INSERT INTO T_HPDI_VERMULTASKCENTER VALUES (?, ?, ?)", 9L, 402L, 302L);
        run();
        assertEquals("[301:app-sal]", rows("T_HPDI_TASKCENTERAPP"));
        assertEquals("[401:301, 402:302]", rows("T_HPDI_VERMULTASKCENTER"));
        // Both bills reference collaboration task 0, so nothing is linked.
        assertEquals("[]", rows("T_HPDI_VERMULCOLLATASK"));
        // A second run must leave every link table as it was.
        run();
        assertEquals("[301:app-sal]", rows("T_HPDI_TASKCENTERAPP"));
        assertEquals("[401:app-sal]", rows("T_HPDI_SUMVBILLAPP"));
        assertEquals("[401:301, 402:302]", rows("T_HPDI_VERMULTASKCENTER"));
    }

    private static long template(String appId) {
        // With no app id, the template is saved with a null bizapp.
        Object app = appId == null ? null : save(create("hbss_bizapp", "id", appId, "number", appId));
        return save(create("hsbs_payrollactgtpl", "number", "TPL-" + appId, "bizapp", app)).getLong("id");
    }

    private static void run() {
        new CloudCollaMultiBizAppUpdateTask().execute(RequestContext.get(), new HashMap<>(0));
    }

    private static void sql(String route, String sql, Object... params) {
        // A single parameter row runs the statement once; DELETE statements pass an empty array.
        DB.executeBatch(DBRoute.of(route), sql, Collections.singletonList(params));
    }

    /** The (FID:FBASEDATAID) pairs of a link table in order. */
    private static String rows(String table) {
        // Ordering by both columns keeps the string stable, for example "[401:301, 402:302]".
        return DB.query(DBRoute.of("hpdi"), "SELECT FID, FBASEDATAID FROM " + table + " ORDER BY FID, FBASEDATAID", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getString(2));
            }
            return rows.toString();
        });
    }
}

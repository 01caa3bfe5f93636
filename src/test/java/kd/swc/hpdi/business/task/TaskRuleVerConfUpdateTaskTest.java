/*
 * Checks the one-off update that fills verify numbers on the entries of task rules and task
 * arrangements, then disables its schedule plan. Each rule is saved with the fixed CREATED time. A
 * manual entry without a number gets one derived from that time, so both entities get the same
 * value. Entries that already have a number, and entries that are not manual, keep their value.
 */
package kd.swc.hpdi.business.task;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.PlainScheduleManager;

class TaskRuleVerConfUpdateTaskTest {

    /**
     * GregorianCalendar counts months from zero; the added 9 ms gives a nonzero millisecond part,
     * which the expected number must carry.
     */
    private static final Date CREATED = new Date(new GregorianCalendar(2024, 2, 5, 6, 7, 8).getTimeInMillis() + 9L);

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
        // the scheduler stand-in lives as long as the JVM: forget plans disabled by earlier tests
        PlainScheduleManager.getInstance().clear();
    }

    @Test
    void fillsMissingVerifyNumbersAndDisablesThePlan() {
        // One manual entry with no verify number.
        long ruleId = rule("hpdi_taskrule", true, null);
        long arrangeId = rule("hpdi_taskarrange", true, null);
        new TaskRuleVerConfUpdateTask().execute(RequestContext.get(), new HashMap<>(0));
        // Both entities share CREATED, so both get the same derived number.
        assertEquals("HDD-202403050607080009", entries("hpdi_taskrule", ruleId).get(0).getString("verifynumber"));
        assertEquals("HDD-202403050607080009", entries("hpdi_taskarrange", arrangeId).get(0).getString("verifynumber"));
        // The plan id is used exactly as it stands.
        assertTrue(PlainScheduleManager.getInstance().isDisabled("49ZNC8=L/GMW"));
    }

    @Test
    void keepsExistingNumbersAndSkipsAutomaticEntries() {
        // Three entries: manual with OLD-1, manual with no number, and not manual with no number.
        long ruleId = rule("hpdi_taskrule", true, "OLD-1", true, null, false, null);
        new TaskRuleVerConfUpdateTask().execute(RequestContext.get(), new HashMap<>(0));
        DynamicObjectCollection entries = entries("hpdi_taskrule", ruleId);
        assertEquals("OLD-1", entries.get(0).getString("verifynumber"));
        assertEquals("HDD-202403050607080009", entries.get(1).getString("verifynumber"));
        // A non-manual entry stays empty even though it has no number.
        assertNull(entries.get(2).getString("verifynumber"));
    }

    /** A rule created at CREATED with entries given as (ismanualverify, verifynumber) pairs. */
    private static long rule(String entity, Object... manualAndNumbers) {
        DynamicObject rule = create(entity, "number", "R-" + entity, "createtime", CREATED);
        // Arguments are read two at a time; an odd count would index past the end and throw.
        for (int i = 0; i < manualAndNumbers.length; i += 2) {
            DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
            entry.set("ismanualverify", manualAndNumbers[i]);
            entry.set("verifynumber", manualAndNumbers[i + 1]);
        }
        return save(rule).getLong("id");
    }

    private static DynamicObjectCollection entries(String entity, long id) {
        // Reloads the rule from the ORM so the entries reflect what the task saved.
        return ORM.create().queryOne(entity, id).getDynamicObjectCollection("entryentity");
    }
}

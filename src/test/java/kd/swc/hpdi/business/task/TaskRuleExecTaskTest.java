/*
 * Tests the scheduled task that executes the collaboration tasks of rules tied to a schedule
 * config. A consumed message creates two tasks for the seeded rule. The test then moves the
 * current rule under SCH_CFG and runs TaskRuleExecTask with the config id and an entity code.
 * hpdi_taskrule runs hpdi_taskcenter tasks, and another code runs hpdi_collatask tasks. Only
 * enabled tasks in status B of current, enabled rules are reached. Execution is checked by
 * polling, and failures surface as one KDException that names each failed task in quotes.
 */
package kd.swc.hpdi.business.task;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.message;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static kd.swc.hpdi.example.MessageFlowExample.seed;
import static kd.swc.hpdi.example.MessageFlowExample.waitForTaskCreation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hsbp.business.schedule.SwcBizAbstractTask;

class TaskRuleExecTaskTest {

    /**
     * The config id passed to the task; rules under any other config, such as 78, must be skipped.
     */
    private static final long SCH_CFG = 77L;

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
    }

    @Test
    void runsTheTasksOfTheScheduledRules() throws InterruptedException {
        long ruleId = seedRuleWithTasks();
        run("hpdi_taskrule");
        assertExecuted(ruleId);
    }

    @Test
    void onlyEnabledTasksWithStatusBOfCurrentEnabledRulesRun() throws InterruptedException {
        long ruleId = seedRuleWithTasks();
        // tasks that must not be reached: they have no message and would fail if they ran
        task("hpdi_taskcenter", "T-A", ruleId, "A", "1");
        // Same rule and status B, but the task is disabled.
        task("hpdi_taskcenter", "T-OFF", ruleId, "B", "0");
        // The rule is current and enabled, but its status is A.
        task("hpdi_taskcenter", "T-DRAFT", rule("hpdi_taskrule", SCH_CFG, true, "A", "1"), "B", "1");
        // The rule is not the current version.
        task("hpdi_taskcenter", "T-OLD", rule("hpdi_taskrule", SCH_CFG, false, "C", "1"), "B", "1");
        // The rule's datastatus is "0".
        task("hpdi_taskcenter", "T-DEL", rule("hpdi_taskrule", SCH_CFG, true, "C", "0"), "B", "1");
        // The rule belongs to config 78.
        task("hpdi_taskcenter", "T-CFG", rule("hpdi_taskrule", 78L, true, "C", "1"), "B", "1");
        // a reached one would make executetask fail and the run throw its error
        run("hpdi_taskrule");
        assertExecuted(ruleId);
    }

    @Test
    void failingTasksAreReportedAfterTheOthersRan() throws InterruptedException {
        long ruleId = seedRuleWithTasks();
        // T-BAD is eligible but has no message, so its execution fails.
        task("hpdi_taskcenter", "T-BAD", ruleId, "B", "1");
        KDException error = assertThrows(KDException.class, () -> run("hpdi_taskrule"));
        assertTrue(error.getMessage().contains("“T-BAD”"), error.getMessage());
        // The failure did not stop the rule's other tasks from executing.
        assertExecuted(ruleId);
        // any other entity code runs the rule's tasks of hpdi_collatask
        long arrangeId = rule("hpdi_taskarrange", SCH_CFG, true, "C", "1");
        task("hpdi_collatask", "CT-BAD", arrangeId, "B", "1");
        error = assertThrows(KDException.class, () -> run("hpdi_taskarrange"));
        // Only CT-BAD is named, so under hpdi_taskarrange the hpdi_taskcenter tasks, T-BAD
        // included, are not run.
        assertTrue(error.getMessage().contains("“CT-BAD”") && !error.getMessage().contains("“T-BAD”"),
            error.getMessage());
    }

    /** The example's arrangement under SCH_CFG, with the tasks one message created for it (status B). */
    private static long seedRuleWithTasks() throws InterruptedException {
        long recordId = seed();
        HPDICollaMsgServiceHelper.getInstance().consumerSaveMsg(message("M-TASKRULE", recordId));
        // The rule's tasks are queried only after waitForTaskCreation returns for the same message
        // number.
        waitForTaskCreation("M-TASKRULE");
        // Takes the first current rule version.
        DynamicObject rule = ORM.create().query("hpdi_taskrule",
            new QFilter[] {new QFilter("iscurrentversion", "=", true)}, null)[0];
        rule.set("schconfig", SCH_CFG);
        // The config id and datastatus "1" make this rule eligible for the run.
        rule.set("datastatus", "1");
        return save(rule).getLong("id");
    }

    private static long rule(String entity, long schCfg, boolean current, String status, String dataStatus) {
        return save(create(entity, "schconfig", schCfg, "iscurrentversion", current, "status", status, "enable", "1",
            "datastatus", dataStatus)).getLong("id");
    }

    private static void task(String entity, String number, long ruleId, String status, String enable) {
        save(create(entity, "number", number, "taskrule", ruleId, "taskexecutestatus", status, "enable", enable));
    }

    private static void run(String useEntityCode) {
        Map<String, Object> params = new HashMap<>(4);
        // The config id is passed as a String, not as a long.
        params.put(SwcBizAbstractTask.KEY_SCH_CFG_ID, String.valueOf(SCH_CFG));
        params.put(SwcBizAbstractTask.KEY_USE_ENTITY_CODE, useEntityCode);
        new TaskRuleExecTask().execute(RequestContext.get(), params);
    }

    /** Waits until both tasks the message created for the rule have been executed. */
    private static void assertExecuted(long ruleId) throws InterruptedException {
        // "orgmsgrecvcenter is not null" keeps the two tasks the message created and drops the
        // hand-made ones, which have no message.
        QFilter[] filter = {new QFilter("taskrule", "=", ruleId), new QFilter("orgmsgrecvcenter", "is not null", null)};
        // Up to 200 polls at 50 ms each, about ten seconds in all.
        for (int i = 0; i < 200; i++) {
            DynamicObject[] tasks = ORM.create().query("hpdi_taskcenter", filter, null);
            assertEquals(2, tasks.length);
            boolean done = true;
            for (DynamicObject task : tasks) {
                // A task counts as done once it has an execute date and its status is no longer B.
                done &= task.getDate("taskexecutedate") != null && !"B".equals(task.getString("taskexecutestatus"));
            }
            if (done) {
                return;
            }
            Thread.sleep(50L);
        }
        // Reached only when polling times out; it fails the test with the rule id.
        assertFalse(true, "tasks of rule " + ruleId + " were not executed");
    }
}

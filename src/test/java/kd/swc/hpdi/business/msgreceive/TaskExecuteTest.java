/*
 * Tests run the executetask operation on tasks made by a delivered message, then poll the stored
 * rows until the asynchronous run shows the expected status. start seeds the example, adds a
 * person-name sub-API and a salary-file trigger to the salary rule, and can swap in a tax rule and
 * a second person. It also sets stopexecafterfail on every arrangement entry, delivers MSG-EXECUTE
 * and returns its tasks ordered by executeseq, then arrangeseq. await and awaitCallback poll every
 * 50 ms up to 200 times, and settle waits half a second before a check that a task was not
 * chained. Tests that loop call setUp themselves to reset storage between rounds.
 */
package kd.swc.hpdi.business.msgreceive;

import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.business.service.impl.ITCCloudCollaExecuteServiceImpl;
import kd.swc.hpdi.example.MessageFlowExample;

/**
 * The "executetask" operation of a task created by the message flow runs the task on the execute
 * pool; the payroll replacement runs its entries and writes the results back.
 */
public class TaskExecuteTest {

    private static final String TASK = "hpdi_taskcenter";

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        MessageFlowExample.bindContext();
    }

    @Test
    void executeTaskRunsEntriesFromApiDataChainsNextTaskAndCallsBack() throws Exception {
        // Two tasks come back: tasks[0] is the salary rule task and tasks[1] is the other app's
        // task.
        DynamicObject[] tasks = start(false);
        assertTrue(execute(tasks[0], "manual").isSuccess());

        DynamicObject sal = await(tasks[0], t -> "D".equals(t.getString("taskexecutestatus")));
        DynamicObject salEntry = sal.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("D", salEntry.getString("taskexecutestatusent"));
        assertEquals("manual", salEntry.getString("taskexecmanner"));
        // The result text reports how many rows the trigger saved into its entity.
        assertEquals("Saved 1 row(s) of hsas_salaryfile.", salEntry.getString("result"));
        assertTrue(sal.getDate("taskexecutedate") != null);
        // the sub-API (common person query) gave the name that the rule's trigger filled in
        DynamicObject[] files = ORM.create().query("hsas_salaryfile", null, null);
        assertEquals(1, files.length);
        assertEquals("Li Lei", files[0].getString("name"));
        // the next task of the message is run automatically, then the message center hears "1"
        DynamicObject cdm = await(tasks[1], t -> "D".equals(t.getString("taskexecutestatus")));
        assertEquals("auto", cdm.getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        // Handle status "1" is written once both tasks of the message are D.
        awaitCallback("1");
    }

    @Test
    void failureStoresEWithMessageAndChainsOnlyWithoutStopOnError() throws Exception {
        for (boolean stop : new boolean[] {false, true}) {
            // @BeforeEach runs once per test method, so each round clears storage itself.
            setUp();
            DynamicObject[] tasks = start(stop);
            DynamicObject rule = ORM.create().queryOne("hpdi_collarulesal",
                    tasks[0].getDynamicObjectCollection("entryentity").get(0).getLong("collarule.id"));
            // The rule is disabled after task creation, so the task exists but its run fails with
            // a message naming the rule entity and id.
            rule.set("enable", "0");
            save(rule);
            execute(tasks[0], "manual");
            DynamicObject sal = await(tasks[0], t -> "E".equals(t.getString("taskexecutestatus")));
            String msg = "Collaboration rule hpdi_collarulesal#" + rule.getLong("id") + " is disabled.";
            assertEquals(msg, sal.getString("executefailmsg"));
            assertEquals(msg, sal.getDynamicObjectCollection("entryentity").get(0).getString("executefailmsgent"));
            // With stop on error the later task stays B and the callback is "3". Without it the
            // later task still runs to D and the callback is "2".
            if (stop) {
                awaitCallback("3");
                settle();
                assertEquals("B", stored(tasks[1]).getString("taskexecutestatus"));
            } else {
                await(tasks[1], t -> "D".equals(t.getString("taskexecutestatus")));
                awaitCallback("2");
            }
        }
        // an API that cannot be reached fails the task before the payroll side is called
        setUp();
        DynamicObject[] tasks = start(true);
        // An entry with apitype "0" whose service does not exist is added to the subscription's
        // setting.
        DynamicObject setting = ORM.create().query("hpdi_subapisetting", null, null)[0];
        DynamicObject api = setting.getDynamicObjectCollection("entryentity").addNew();
        api.set("apinumber", "broken");
        api.set("apitype", "0");
        api.set("bizcloud", "hr");
        api.set("bizapp", "hrpi");
        api.set("service", "INoSuchService");
        api.set("method", "query");
        api.set("inputparam", "[{\"key\":\"boid\"}]");
        api.set("inputparammap", "{\"boid\":{\"fieldSource\":\"personId\"}}");
        save(setting);
        execute(tasks[0], "manual");
        DynamicObject sal = await(tasks[0], t -> "E".equals(t.getString("taskexecutestatus")));
        // The failure text starts with the service name followed by the method. The entry stays B
        // and no salary file is written, so the payroll side was never called.
        assertTrue(sal.getString("executefailmsg").startsWith("INoSuchServicequery"), sal.getString("executefailmsg"));
        assertEquals("B", sal.getDynamicObjectCollection("entryentity").get(0).getString("taskexecutestatusent"));
        assertEquals(0, ORM.create().query("hsas_salaryfile", null, null).length);
        settle();
        assertEquals("B", stored(tasks[1]).getString("taskexecutestatus"));
    }

    @Test
    void nothingLeftStoresDAndOnlyALaterTaskIsChained() throws Exception {
        DynamicObject[] tasks = start(false);
        // the last task of the message: nothing follows it, the earlier task stays waiting
        execute(tasks[1], "manual");
        await(tasks[1], t -> "D".equals(t.getString("taskexecutestatus")));
        awaitCallback("2");
        settle();
        assertEquals("B", stored(tasks[0]).getString("taskexecutestatus"));

        // a task whose entries are all done is "D" at once (no remote run) and chains the next one
        setUp();
        tasks = start(false);
        DynamicObject sal = stored(tasks[0]);
        // Marking the only entry D before the run lets the task finish without a remote call.
        // taskexecutedate stays null, no salary file is saved, and the next task is still chained.
        sal.getDynamicObjectCollection("entryentity").get(0).set("taskexecutestatusent", "D");
        save(sal);
        execute(sal, "manual");
        sal = await(tasks[0], t -> "D".equals(t.getString("taskexecutestatus")));
        assertNull(sal.getDate("taskexecutedate"));
        await(tasks[1], t -> "D".equals(t.getString("taskexecutestatus")));
        assertEquals(0, ORM.create().query("hsas_salaryfile", null, null).length);
        awaitCallback("1");
    }

    @Test
    void eachTaskRunsOnceWhenTheChainHandsOnAtOnce() throws Exception {
        // Three rounds make it more likely to catch a task run twice when the chain hands on at
        // once; each round expects exactly four salary files.
        for (int run = 0; run < 3; run++) {
            setUp();
            DynamicObject[] tasks = start(false, true);
            // The tax task needs an enabled tax calculation setting for this country id; without
            // it the tax task fails, as the next test shows.
            save(create("hsbs_taxcalsetting", "country", ITCCloudCollaExecuteServiceImpl.CHINA_COUNTRY_ID,
                    "enabletaxcal", true));
            execute(tasks[0], "manual");
            for (DynamicObject task : tasks) {
                await(task, t -> "D".equals(t.getString("taskexecutestatus")));
            }
            settle();
            // one salary file per task: the salary and the tax rule of each of the two persons
            assertEquals(4, ORM.create().query("hsas_salaryfile", null, null).length, "run " + run);
        }
        // a task read again after its run is taken again by hand
        DynamicObject first = stored(ORM.create().query(TASK, null, "executeseq,arrangeseq")[0]);
        assertEquals(1, first.getInt("taskexecutenum"));
        execute(first, "manual");
        assertEquals(2, stored(first).getInt("taskexecutenum"));
        // Lets the rerun finish before the next test clears storage.
        settle();
    }

    @Test
    void taxCalculationOffFailsTheTaxTaskAndHoldsTheLaterOnes() throws Exception {
        // Stop on error and no tax setting: the tax task (tasks[1]) fails with the expected text,
        // and tasks 2 and 3 must stay B.
        DynamicObject[] tasks = start(true, true);
        execute(tasks[0], "manual");
        DynamicObject tax = await(tasks[1], t -> "E".equals(t.getString("taskexecutestatus")));
        assertEquals("未启用中国个税云计算服务。", tax.getString("executefailmsg"));
        settle();
        assertEquals("B", stored(tasks[2]).getString("taskexecutestatus"));
        assertEquals("B", stored(tasks[3]).getString("taskexecutestatus"));
    }

    @Test
    void callbackStatusFollowsAllTasksOfTheMessage() throws Exception {
        DynamicObject[] tasks = start(false);
        // Each case gives the status of tasks[0], the status of tasks[1], and the expected handle
        // status. The callback is run directly after both statuses are saved.
        String[][] cases = {{"D", "D", "1"}, {"D", "E", "2"}, {"C", "D", "2"}, {"E", "B", "3"}};
        for (String[] c : cases) {
            for (int i = 0; i < 2; i++) {
                DynamicObject task = stored(tasks[i]);
                task.set("taskexecutestatus", c[i]);
                save(task);
            }
            HPDICollaMsgServiceHelper.getInstance().callBackHrmpMsgCenter(tasks[0], "");
            assertEquals(c[2], callbackStatus(), String.join(",", c));
        }
    }

    /**
     * Seeds the example's rows plus a sub-API of the subscription (the person's name) and a trigger of
     * the salary rule (a salary file filled with the name), delivers a message and returns its two
     * tasks in execution order (salary rule, then the other app's rule). With a tax rule, that rule
     * is a tax rule running the same action, and a second person is hired: four tasks.
     */
    private static DynamicObject[] start(boolean stopOnError) throws Exception {
        return start(stopOnError, false);
    }

    private static DynamicObject[] start(boolean stopOnError, boolean withTax) throws Exception {
        long recordId = MessageFlowExample.seed();
        // Person 2001's name is what the sub-API returns; its output mapping copies
        // hrpi_person.name to the field key name.
        save(create("hrpi_person", "boid", 2001L, "iscurrentversion", true, "name", "Li Lei"));
        DynamicObject api = save(create("hrcs_apiconfig", "number", "person", "queryentity", "hrpi_person",
                "selectfields", "name"));
        DynamicObject setting = create("hpdi_subapisetting", "msgsubno", MessageFlowExample.MSG_SUB_NO);
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        // Key and value pairs set one by one on the sub-API row; the input mapping fills boid from
        // the message's person id.
        Object[] values = {"apiid", api.getLong("id"), "apinumber", "person", "apitype", "1",
            "service", "IHRCSMsgService", "method", "getDataBySub", "params", "{\"boid\":\"\"}",
            "inputparammap", "{\"boid\":{\"fieldSource\":\"personId\"}}",
            "outputparam", "{\"hrpi_person.name\":{\"mapFieldKey\":\"name\"}}"};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        save(setting);
        // The trigger fills the name field of hsas_salaryfile. It hangs on an action, and the
        // action hangs on the salary rule's entry.
        DynamicObject trigger = create("hsbs_triggercolla", "number", "T1", "entityobject",
                save(create("bos_entityobject", "id", "hsas_salaryfile", "number", "hsas_salaryfile")));
        trigger.getDynamicObjectCollection("paramentryentity").addNew().set("fieldkey", "name");
        DynamicObject act = create("hsbs_payrollact", "number", "A1");
        act.getDynamicObjectCollection("entryentity").addNew().set("triggercolla", save(trigger));
        DynamicObject rule = ORM.create().query("hpdi_collarulesal", null, null)[0];
        rule.getDynamicObjectCollection("entryentity").addNew().set("payrollact", save(act));
        save(rule);
        DynamicObject tax = withTax ? taxRule(act, recordId) : null;
        for (DynamicObject arrangement : ORM.create().query("hpdi_taskrule", null, null)) {
            // Every entry of every arrangement gets the same stop flag.
            arrangement.getDynamicObjectCollection("entryentity").forEach(e -> e.set("stopexecafterfail", stopOnError));
            if (tax != null) {
                // The second entry becomes the tax rule, so that slot runs the tax rule instead of
                // the other app's rule.
                arrangement.getDynamicObjectCollection("entryentity").get(1).set("collarule", tax);
                arrangement.getDynamicObjectCollection("entryentity").get(1).set("collaruletype", "hpdi_collaruletax");
            }
            save(arrangement);
        }
        HPDICollaMsgServiceHelper.getInstance().consumerSaveMsg(MessageFlowExample.message("MSG-EXECUTE", recordId));
        DynamicObject msg = MessageFlowExample.waitForTaskCreation("MSG-EXECUTE");
        DynamicObject[] tasks = ORM.create().query(TASK,
                new QFilter[] {new QFilter("orgmsgrecvcenter.id", "=", msg.getLong("id"))}, "executeseq,arrangeseq");
        // With tax there are four tasks: two rules for each of the two persons.
        assertEquals(withTax ? 4 : 2, tasks.length);
        assertEquals("hpdi_collarulesal", tasks[0].getDynamicObjectCollection("entryentity").get(0).getString("collaruleclass"));
        return tasks;
    }

    /** A tax rule (app itc) running the given action; the change record gets a second hired person. */
    private static DynamicObject taxRule(DynamicObject act, long recordId) {
        DynamicObject template = save(create("hsbs_payrollactgtpl", "number", "TAX-TPL",
                "bizapp", save(create("hbss_bizapp", "id", "app-itc", "number", "itc"))));
        DynamicObject tax = save(create("hpdi_collaruletax", "number", "TAX-R1", "name", "TAX-R1", "enable", "1",
                "status", "C", "payrollactgtpl", template));
        // The tax rule's version points to the rule itself.
        tax.set("sourcevid", tax.getLong("id"));
        tax.getDynamicObjectCollection("entryentity").addNew().set("payrollact", act);
        save(create("hrpi_person", "boid", 2002L, "iscurrentversion", true, "name", "Han Mei"));
        DynamicObject record = ORM.create().queryOne("hpfs_chgrecord", recordId);
        DynamicObject second = MessageFlowExample.changeRecord(2002L, 3002L, 4002L, 5002L);
        // Only the first row of a fresh change record for person 2002 is moved into the seeded
        // record; that fresh record itself is never saved.
        record.getDynamicObjectCollection("entryentity").add(second.getDynamicObjectCollection("entryentity").get(0));
        save(record);
        return save(tax);
    }

    private static OperationResult execute(DynamicObject task, String manner) {
        OperateOption option = OperateOption.create();
        // The manner reaches each entry's taskexecmanner; tasks chained later show "auto".
        option.setVariableValue("taskexecmanner", manner);
        return OperationServiceHelper.executeOperate("executetask", TASK, new DynamicObject[] {task}, option);
    }

    private static DynamicObject stored(DynamicObject task) {
        return ORM.create().queryOne(TASK, task.getPkValue());
    }

    private static DynamicObject await(DynamicObject task, Predicate<DynamicObject> done) throws Exception {
        // 200 checks 50 ms apart give about ten seconds. On timeout the error names the task and
        // its last status.
        for (int i = 0; i < 200; i++) {
            DynamicObject stored = stored(task);
            if (done.test(stored)) {
                return stored;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("task " + task.getPkValue() + " is " + stored(task).getString("taskexecutestatus"));
    }

    private static void awaitCallback(String status) throws Exception {
        // Polls with the same bound, then asserts so a timeout shows the last status seen.
        for (int i = 0; i < 200 && !status.equals(callbackStatus()); i++) {
            Thread.sleep(50L);
        }
        assertEquals(status, callbackStatus());
    }

    private static String callbackStatus() {
        DynamicObject[] centers = ORM.create().query("hrcs_msgcenter", null, null);
        // Returns null when there is no message center row or it has no entry; otherwise returns
        // the first entry's handle status.
        return centers.length == 0 || centers[0].getDynamicObjectCollection("entryentity").isEmpty() ? null
                : centers[0].getDynamicObjectCollection("entryentity").get(0).getString("handlestatus");
    }

    /** Lets a wrongly chained task reach the execute pool before asserting that none was chained. */
    private static void settle() throws InterruptedException {
        // A fixed pause, since the absence of a chained run cannot be polled for.
        Thread.sleep(500L);
    }
}

/*
 * Drives the collaboration message flow end to end on an in-memory store. A message is consumed,
 * task creation is awaited, and the resulting summary verification bills and collaboration tasks
 * are read back; the tests also call the verification-range, bill-field and salary-file lookups
 * directly. setUp seeds the example data and keeps the returned record id for building messages,
 * then saves person 2001 and a rule design R1 under a scene and policy. It points every task
 * rule's first entry at R1 for manual verification and gives the salary rule a payroll action with
 * two triggers: one needing no field mapping, with a parameter and an execution parameter, and one
 * that needs field mapping.
 */
package kd.swc.hpdi.business.msgreceive;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.message;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static kd.swc.hpdi.example.MessageFlowExample.seed;
import static kd.swc.hpdi.example.MessageFlowExample.waitForTaskCreation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.entity.CollaResultEntity;

class CollaMsgVerifyBillHelperTest {

    /**
     * A single shared instance is used by every test, so each test must leave it usable for the
     * next.
     */
    private static final CollaMsgVerifyBillHelper HELPER = CollaMsgVerifyBillHelper.getInstance();

    private long recordId;
    private DynamicObject design;
    private DynamicObject salRule;
    private long triggerId;

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
        recordId = seed();
        // The summary bill's personname and the created task's person are expected to come from
        // this person, id 2001.
        save(create("hrpi_person", "id", 2001L, "boid", 2001L, "iscurrentversion", true, "name", "Ann", "number", "E1"));
        DynamicObject scene = save(create("brm_scene", "number", "S1"));
        DynamicObject policy = save(create("brm_policy", "number", "P1", "scene", scene));
        // A design result of "success" lets the verification pass; the range test shows that
        // "fail" creates no bill.
        design = save(create("brm_ruledesign", "number", "R1", "policy", policy, "result", "success"));
        // The salary entry (first) of the arrangement and its version is verified by hand under rule R1.
        for (DynamicObject rule : query("hpdi_taskrule")) {
            rule.set("scene", scene);
            rule.set("policy", policy);
            rule.getDynamicObjectCollection("entryentity").get(0).set("ismanualverify", true);
            rule.getDynamicObjectCollection("entryentity").get(0).set("ruledesign", design);
            save(rule);
        }
        // Salary rule -> payroll action -> a trigger filling hsas_salaryfile, and one that needs field mapping.
        save(create("bos_entityobject", "id", "hsas_salaryfile", "number", "hsas_salaryfile"));
        // The status parameter and the flowType execution parameter of this trigger are what
        // getBillFieldValues turns into objectValues and exeParams.
        DynamicObject trigger = create("hsbs_triggercolla", "ismustfieldmapping", false, "entityobject", "hsas_salaryfile",
                "bizapp", "app-sal");
        trigger.getDynamicObjectCollection("paramentryentity").addNew().set("fieldkey", "status");
        trigger.getDynamicObjectCollection("exeparamentryentity").addNew().set("pfieldkey", "flowType");
        triggerId = save(trigger).getLong("id");
        // Because this trigger requires field mapping, only triggerId appears in the bill field
        // values.
        DynamicObject mapped = save(create("hsbs_triggercolla", "ismustfieldmapping", true, "entityobject", "hsas_salaryfile"));
        DynamicObject act = create("hsbs_payrollact", "number", "ACT");
        act.getDynamicObjectCollection("entryentity").addNew().set("triggercolla", triggerId);
        act.getDynamicObjectCollection("entryentity").addNew().set("triggercolla", mapped.getLong("id"));
        salRule = query("hpdi_collarulesal")[0];
        salRule.getDynamicObjectCollection("entryentity").addNew().set("payrollact", save(act));
        save(salRule);
    }

    /**
     * Results are ordered by id, so index 0 is the earliest saved record.
     */
    private static DynamicObject[] query(String entity, QFilter... filters) {
        return ORM.create().query(entity, filters, "id");
    }

    private DynamicObject deliver(String number) throws InterruptedException {
        // Consuming the message must succeed before the test waits for the task-creation result,
        // which is returned as the message record.
        assertTrue(HPDICollaMsgServiceHelper.getInstance().consumerSaveMsg(message(number, recordId)).isSuccess());
        return waitForTaskCreation(number);
    }

    /**
     * One string per task holding its app numbers joined by commas, sorted so the comparison does
     * not depend on query order.
     */
    private static List<String> taskApps() {
        return Arrays.stream(query("hpdi_taskcenter")).map(t -> t.getDynamicObjectCollection("collaapp").stream()
                .map(a -> a.getString("fbasedataid.number")).collect(Collectors.joining(","))).sorted().collect(Collectors.toList());
    }

    @Test
    void messageYieldsSavedSummaryBillAndTasksOfUnblockedApps() throws InterruptedException {
        DynamicObject msg = deliver("MSG-1");
        // The error message is passed as the assertion message, so a failed status shows why
        // creation failed.
        assertEquals("B", msg.getString("taskcreatestatus"), msg.getString("errormsg"));
        DynamicObject[] bills = query("hpdi_summaryvbill");
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        // The bill links both the current arrangement's id and its sourcevid as the version id.
        DynamicObject arrangement = query("hpdi_taskrule", new QFilter("iscurrentversion", "=", true))[0];
        assertEquals("hsas", bill.getDynamicObjectCollection("verifyapp").get(0).getString("fbasedataid.number"));
        assertEquals(1, bill.getDynamicObjectCollection("verifyapp").size());
        DynamicObject ruleRow = bill.getDynamicObjectCollection("collaruleventry").get(0);
        assertEquals(1, bill.getDynamicObjectCollection("collaruleventry").size());
        assertEquals("hpdi_collarulesal", ruleRow.getString("collarulevclass"));
        assertEquals(salRule.getLong("id"), ruleRow.getLong("collarulev.id"));
        assertEquals(arrangement.getLong("id"), bill.getLong("taskarrange.id"));
        assertEquals(arrangement.getLong("sourcevid"), bill.getLong("taskarrangev.id"));
        assertEquals(msg.getLong("id"), bill.getLong("orgmsgrecvcenter.id"));
        assertEquals("Ann", bill.getString("personname"));
        assertEquals("hpdi_taskcenter", bill.getString("collataskclass"));
        // the app under verification is blocked: only the automatic app gets a task
        assertEquals(Collections.singletonList("hcdm"), taskApps());
    }

    @Test
    void verifyRangeOutcomesDecideBillAndBlockedApps() throws InterruptedException {
        DynamicObject condition = design.getDynamicObjectCollection("entryentity").addNew();
        condition.set("param", "person_name");
        condition.set("operator", "=");
        condition.set("value", "Ann");
        save(design);
        HPDICollaMsgServiceHelper service = HPDICollaMsgServiceHelper.getInstance();
        DynamicObject rule = query("hpdi_taskrule", new QFilter("iscurrentversion", "=", true))[0];
        // Result keys take the form "<rule entity>#<rule id>"; the cdm key uses the rule of the
        // arrangement's second entry, which is not manually verified.
        String sal = "hpdi_collarulesal#" + salRule.getLong("id");
        String cdm = "hpdi_collarulecdm#" + rule.getDynamicObjectCollection("entryentity").get(1).getLong("collarule.id");
        Map<String, Object> params = new HashMap<>();
        params.put("flowType", "1");
        params.put("msgEntity", new HashMap<>());
        Map<String, Object> ann = Collections.singletonMap("api", Collections.singletonList(Collections.singletonMap("person.name", "Ann")));
        Map<String, Object> bob = Collections.singletonMap("api", Collections.singletonList(Collections.singletonMap("person.name", "Bob")));
        // Ann matches the person_name condition and passes, the unverified cdm rule is
        // DO_NOT_VERIFY, and Bob fails. With no rule design the result is VERIFY_ALL. An unknown
        // scene number gives success false with a message naming it. With no scene, the data holds
        // only the salary rule as passed, even for Bob.
        Map<String, Object> data = (Map<String, Object>) service.getTaskRuleVerifyRangeResult(ann, params, rule).get("data");
        assertEquals("VERIFY_PASSED", data.get(sal));
        assertEquals("DO_NOT_VERIFY", data.get(cdm));
        assertEquals("VERIFY_NOT_PASS", ((Map<?, ?>) service.getTaskRuleVerifyRangeResult(bob, params, rule).get("data")).get(sal));
        rule.getDynamicObjectCollection("entryentity").get(0).set("ruledesign", null);
        assertEquals("VERIFY_ALL", ((Map<?, ?>) service.getTaskRuleVerifyRangeResult(bob, params, rule).get("data")).get(sal));
        rule.getDynamicObject("scene").set("number", "NONE");
        Map<String, Object> unknown = service.getTaskRuleVerifyRangeResult(ann, params, rule);
        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertTrue(String.valueOf(unknown.get("msg")).contains("NONE"));
        rule.set("scene", null);
        assertEquals(Collections.singletonMap(sal, "VERIFY_PASSED"), service.getTaskRuleVerifyRangeResult(bob, params, rule).get("data"));

        // a rule result other than "success" does not pass: no bill, no app blocked
        design.set("result", "fail");
        design.getDynamicObjectCollection("entryentity").clear();
        save(design);
        assertEquals("B", deliver("MSG-2").getString("taskcreatestatus"));
        assertEquals(0, query("hpdi_summaryvbill").length);
        assertEquals(Arrays.asList("hcdm", "hsas"), taskApps());
    }

    @Test
    void createsTasksFromBillsSkippingAppsOfEnabledLinkedTasks() throws InterruptedException {
        deliver("MSG-1");
        DynamicObject[] bills = query("hpdi_summaryvbill");
        // Tasks made from the bill are linked to it by sumverifybillid; one task for the blocked
        // hsas app is expected, carrying person 2001 and the salary rule.
        assertTrue(HELPER.createCollaTaskFromVerifyBill(bills).isSuccess());
        DynamicObject[] tasks = query("hpdi_taskcenter", new QFilter("sumverifybillid", "=", bills[0].getLong("id")));
        assertEquals(1, tasks.length);
        DynamicObject task = tasks[0];
        assertEquals("hsas", task.getDynamicObjectCollection("collaapp").get(0).getString("fbasedataid.number"));
        assertEquals(2001L, task.getLong("person.id"));
        assertEquals(salRule.getLong("id"), task.getDynamicObjectCollection("entryentity").get(0).getLong("collarule.id"));
        // the bill now links that enabled task: its app is skipped, nothing new is stored
        bills[0].getDynamicObjectCollection("multaskcenter").addNew().set("fbasedataid", task.getLong("id"));
        CollaResultEntity<String> again = HELPER.createCollaTaskFromVerifyBill(bills);
        assertTrue(again.isSuccess());
        assertEquals(2, query("hpdi_taskcenter").length);
        // a disabled linked task covers nothing
        task.set("enable", "0");
        save(task);
        assertTrue(HELPER.createCollaTaskFromVerifyBill(bills).isSuccess());
        assertEquals(3, query("hpdi_taskcenter").length);
    }

    @Test
    void billFieldValuesFromRuleResultsAndMissingRulesOrTriggers() {
        Map<String, Object> params = new HashMap<>();
        params.put("flowType", "1");
        params.put("status", "A");
        Map<String, Object> rule = new HashMap<>();
        rule.put("collaRuleId", salRule.getLong("id"));
        rule.put("collaRuleClass", "hpdi_collarulesal");
        // The rule engine result is placed under source id 7, and getBillFieldValues returns
        // values keyed by that id and then by trigger id.
        Map<String, Object> engine = HPDICollaMsgServiceHelper.getInstance().callCollaRule(new HashMap<>(), params,
                Collections.singletonList(rule));
        Map<Long, Map<String, Object>> input = Collections.singletonMap(7L, (Map<String, Object>) engine.get("data"));
        Map<Long, Map<String, Object>> byTrigger = HELPER.getBillFieldValues(input).get(7L);
        assertEquals(Collections.singleton(triggerId), byTrigger.keySet());
        Map<String, Object> values = byTrigger.get(triggerId);
        assertEquals("hsas_salaryfile", values.get("objectNumber"));
        assertEquals("hsas", values.get("appNumber"));
        assertEquals("1", values.get("cardType"));
        // objectValues take the trigger's parameter keys with their values from params. exeParams
        // prefix each execution key with the object number and an underscore, giving
        // hsas_salaryfile_flowType.
        assertEquals(Collections.singletonList(field("status", "A")), values.get("objectValues"));
        assertEquals(Collections.singletonList(field("hsas_salaryfile_flowType", "1")), values.get("exeParams"));

        // A key naming a rule id that does not exist raises KDBizException whose message refers to
        // the collaboration rule.
        KDBizException noRule = assertThrows(KDBizException.class, () -> HELPER.getBillFieldValues(
                Collections.singletonMap(7L, Collections.singletonMap("hpdi_collarulesal#99", new HashMap<>()))));
        assertTrue(noRule.getMessage().contains("协作规则"));
        // a rule whose payroll action has no triggers
        DynamicObject cdm = query("hpdi_collarulecdm")[0];
        // A rule whose payroll action has no triggers raises KDBizException whose message refers
        // to the collaboration operation.
        cdm.getDynamicObjectCollection("entryentity").addNew().set("payrollact", save(create("hsbs_payrollact", "number", "A0")));
        save(cdm);
        KDBizException noTrigger = assertThrows(KDBizException.class, () -> HELPER.getBillFieldValues(
                Collections.singletonMap(7L, Collections.singletonMap("hpdi_collarulecdm#" + cdm.getLong("id"), new HashMap<>()))));
        assertTrue(noTrigger.getMessage().contains("协作操作"));
    }

    private static Map<String, Object> field(String number, Object value) {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldNumber", number);
        field.put("fieldValue", value);
        return field;
    }

    @Test
    void verifyBillDataForTaskExecuteAndSalaryFiles() {
        // Both configs share group G, tying the summary bill to the hsas verification bill that
        // references it through relbillid.
        save(create("hpdi_verifybillconfig", "group", "G", "formid", "hpdi_summaryvbill", "verifyapp", "hpdi"));
        save(create("hpdi_verifybillconfig", "group", "G", "formid", "hsas_verifybill", "verifyapp", "hsas"));
        long summaryId = save(create("hpdi_summaryvbill", "name", "S1")).getLong("id");
        DynamicObject bill = create("hsas_verifybill", "relbillid", summaryId);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("triggercolla", triggerId);
        entry.set("bizobject", "hsas_salaryfile");
        // boid, bsed and depemp come back as a Long, a Date and a reference with id 5001 on the
        // salary file object, while note is returned at the top level under hsas_salaryfile_note.
        String[][] fields = {{"boid", "7"}, {"bsed", "2024-01-31"}, {"depemp", "5001"}, {"status", "A"}, {"note", "x"}};
        for (String[] f : fields) {
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("fieldnumber", f[0]);
            sub.set("fieldvalue", f[1]);
        }
        save(bill);
        Map<String, Object> data = HELPER.getAllVerifyBillDataForTaskExecute(summaryId);
        DynamicObject file = ((List<DynamicObject>) data.get("hsas_salaryfile")).get(0);
        assertEquals(7L, file.get("boid"));
        assertTrue(file.get("bsed") instanceof Date);
        assertEquals(5001L, file.getLong("depemp.id"));
        assertEquals("A", file.get("status"));
        assertEquals("x", data.get("hsas_salaryfile_note"));
        // An id with no linked verification bill yields null.
        assertNull(HELPER.getAllVerifyBillDataForTaskExecute(summaryId + 1));

        // Months are 0-based in this constructor, so jan is 2024-01-15 and aug is 2024-08-01.
        Date jan = date(2024, 0, 15);
        Date aug = date(2024, 7, 1);
        // first (status C) covers January to June 30, second (B) runs from July 1 with no end, and
        // a third (D) starts on August 1.
        DynamicObject first = save(create("hsas_salaryfile", "depemp", 5001L, "status", "C", "bsed", date(2024, 0, 1), "bsled", date(2024, 5, 30)));
        DynamicObject second = save(create("hsas_salaryfile", "depemp", 5001L, "status", "B", "bsed", date(2024, 6, 1)));
        save(create("hsas_salaryfile", "depemp", 5001L, "status", "D", "bsed", date(2024, 7, 1)));
        // January 15 falls in first's range, and no file covers 2023.
        assertEquals(first.getLong("id"), HELPER.getExistSalaryFile(5001L, jan).getLong("id"));
        assertNull(HELPER.getExistSalaryFile(5001L, date(2023, 0, 1)));
        // Keys are "<depEmpId>#<endDate millis>". August resolves to second rather than the D file
        // because D is not among the listed statuses, and 5002 has no file, so 2 entries remain.
        List<Map<String, Object>> conditions = Arrays.asList(condition(5001L, jan), condition(5001L, aug), condition(5002L, aug));
        Map<String, DynamicObject> files = HELPER.getExistSalaryFile(conditions);
        assertEquals(2, files.size());
        assertEquals(first.getLong("id"), files.get("5001#" + jan.getTime()).getLong("id"));
        assertEquals(second.getLong("id"), files.get("5001#" + aug.getTime()).getLong("id"));
    }

    /**
     * Uses the deprecated Date constructor, offset from 1900, to get local-midnight dates.
     */
    private static Date date(int year, int month, int day) {
        return new Date(year - 1900, month, day);
    }

    private static Map<String, Object> condition(long depEmpId, Date endDate) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("depEmpId", depEmpId);
        condition.put("endDate", endDate);
        condition.put("status", Arrays.asList("A", "B", "C"));
        return condition;
    }
}

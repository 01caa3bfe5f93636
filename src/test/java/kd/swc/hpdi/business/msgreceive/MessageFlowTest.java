/*
 * Tests drive the message receive helper from a stored core-HR message to collaboration tasks.
 * consumerSaveMsg stores the message, waitForTaskCreation polls until task creation has finished,
 * and the tasks are then read from hpdi_taskcenter by the message log id. Other tests call
 * splitMsgReceiveLog directly on a saved change record or dispatch message to check which person
 * rows become content entities. One test calls generateTaskCenter with allow and block app sets.
 * setUp clears the ORM and binds the example context before every test, and the seq counter gives
 * each message number built inside a test its own suffix.
 */
package kd.swc.hpdi.business.msgreceive;

import static kd.swc.hpdi.example.MessageFlowExample.MSG_SUB_NO;
import static kd.swc.hpdi.example.MessageFlowExample.changeRecord;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.message;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static kd.swc.hpdi.example.MessageFlowExample.seed;
import static kd.swc.hpdi.example.MessageFlowExample.waitForTaskCreation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.example.MessageFlowExample;

/** A received core-HR message is stored, parsed and turned into collaboration tasks. */
class MessageFlowTest {

    /**
     * One shared helper instance serves every test; all its state goes through the ORM that setUp
     * clears.
     */
    private static final HPDICollaMsgServiceHelper HELPER = HPDICollaMsgServiceHelper.getInstance();

    /**
     * Under JUnit's default per-method lifecycle each test gets a new instance, so numbering
     * restarts at 1 in every test (F1, S1, ...).
     */
    private int seq;

    @BeforeEach
    void setUp() {
        // Clearing first matters because some assertions count every row of an entity, such as the
        // four tasks in hpdi_taskcenter at the end of the delivery test.
        ORM.clearAll();
        MessageFlowExample.bindContext();
    }

    @Test
    void deliveryCreatesOneTaskPerAppAndRepeatIsSkipped() throws Exception {
        seed();
        // The record has person 2001 from the example plus an outflow row (flow type "2") for
        // person 2002. Category 1080 drops outflow rows, so every task belongs to person 2001.
        DynamicObject rec = changeRecord(2001L, 3001L, 4001L, 5001L);
        rec.set("chgcategory", category(1080L, 0L));
        row(rec, 2002L, 5002L, "2", null);
        DynamicObject msg = message("M1", save(rec).getLong("id"));
        // Success only means the message was stored; the tasks appear later, which is why the next
        // line polls.
        assertTrue(HELPER.consumerSaveMsg(msg).isSuccess());
        DynamicObject stored = waitForTaskCreation("M1");
        assertEquals("B", stored.getString("taskcreatestatus"));
        DynamicObject[] tasks = tasks(stored.getLong("id"));
        // apps sorts the app numbers, so the check does not depend on the order in which tasks are
        // stored.
        assertEquals(Arrays.asList("hcdm", "hsas"), apps(tasks));
        for (DynamicObject task : tasks) {
            assertEquals(2001L, task.getLong("person.id"));
            assertEquals("1", task.getString("flowtype"));
            assertEquals("B", task.getString("taskexecutestatus"));
            assertEquals(1, task.getDynamicObjectCollection("entryentity").size());
            // no verify bill: the rule's version is queried by its rule id
            DynamicObject entry = task.getDynamicObjectCollection("entryentity").get(0);
            assertEquals(entry.getLong("collarule.id"), entry.getLong("collarulev.id"));
            assertEquals("TR-001", task.getString("taskrule.number"));
            // The task rule version is a row of its own: its id is non-zero and differs from the
            // rule id.
            assertNotEquals(0L, task.getLong("taskrulev.id"));
            assertNotEquals(task.getLong("taskrule.id"), task.getLong("taskrulev.id"));
        }
        // the same number, business type, action and app again: stored as "B" with a description, no task
        assertTrue(HELPER.consumerSaveMsg(msg).isSuccess());
        // Both deliveries of M1 are kept as logs; logs[1] is taken as the second, skipped one.
        DynamicObject[] logs = ORM.create().query("hpdi_msgreceive", new QFilter[] {new QFilter("number", "=", "M1")}, "id");
        assertEquals(2, logs.length);
        assertEquals("B", logs[1].getString("taskcreatestatus"));
        assertNotNull(logs[1].getString("description"));
        // the same number with another action is a new message
        msg.set("msgaction", save(create("hrcs_msgaction", "number", "hire2", "actiontype", msg.get("msgaction.actiontype"))));
        HELPER.consumerSaveMsg(msg);
        stored = waitForTaskCreation("M1");
        assertEquals("B", stored.getString("taskcreatestatus"));
        assertEquals(2, tasks(stored.getLong("id")).length);
        assertEquals(0, tasks(logs[1].getLong("id")).length);
        assertEquals(4, ORM.create().query("hpdi_taskcenter", null, null).length);
    }

    @Test
    void splitDropsIgnoredRowsAndPutsOutflowFirst() {
        // Category 77 without a change event ignores nothing. Persons 1 and 3 are inflow ("1") and
        // person 2 is outflow ("2"), so the result is 2, 1, 3: outflow first, then the remaining
        // rows in entry order.
        DynamicObject rec = record(category(77L, 0L));
        row(rec, 1L, 11L, "1", "1");
        row(rec, 2L, 12L, "2", "1");
        row(rec, 3L, 13L, "1", "1");
        List<CoreHRMessageContentEntity> list = split(rec);
        assertEquals(Arrays.asList(2L, 1L, 3L), persons(list));
        CoreHRMessageContentEntity first = list.get(0);
        // The depemp version id is taken from the row's depempid (12), and the record id and bill
        // number come from the record.
        assertEquals(12L, first.getDepempVId());
        assertEquals(rec.getLong("id"), first.getRecordId());
        assertEquals("BILL", first.getBillNo());
        assertFalse(first.getInbound());
        assertTrue(list.get(1).getInbound());
        // an ignored category or change event drops outflow rows and rows without depemp
        for (DynamicObject cat : new DynamicObject[] {category(1080L, 0L), category(78L, 1010L)}) {
            rec = record(cat);
            row(rec, 1L, 11L, "1", null);
            row(rec, 2L, 12L, "2", null);
            row(rec, 3L, 0L, null, null);
            assertEquals(Collections.singletonList(1L), persons(split(rec)));
        }
        // part-time change: a row is dropped only when all four records are unchanged
        rec = record(category(1070L, 0L));
        row(rec, 1L, 11L, "2", "4");
        row(rec, 2L, 12L, "2", "4").set("employeechgmode", "3");
        assertEquals(Collections.singletonList(2L), persons(split(rec)));
    }

    @Test
    void rowWithoutDepempOrFlowTypeAbortsTheParse() {
        // With a category that ignores nothing, a row without depemp aborts the whole split, and
        // the exception text must contain the record id. A null flow type aborts it with a
        // different text.
        DynamicObject rec = record(category(77L, 0L));
        row(rec, 1L, 11L, "1", null);
        row(rec, 2L, 0L, null, null);
        KDBizException ex = assertThrows(KDBizException.class, () -> split(rec));
        assertTrue(ex.getMessage().contains("组织人为空") && ex.getMessage().contains(String.valueOf(rec.getLong("id"))));
        DynamicObject rec2 = record(category(77L, 0L));
        row(rec2, 1L, 11L, null, null);
        ex = assertThrows(KDBizException.class, () -> split(rec2));
        assertTrue(ex.getMessage().contains("流动类型"));
    }

    @Test
    void dispatchBillParseReadsTheBillRows() {
        // The config with this fixed id tells the dispatch parse which entity and fields to query.
        // Deleting it further down makes the same bill parse to an empty list.
        save(create("hrcs_apiconfig", "id", 1449239926729140224L, "queryentity", "ham_dispatchrecordchg",
                "selectfields", "person,depemp,depemp.employee,billno,startdate"));
        DynamicObject depemp = save(create("hrpi_depemp", "boid", 7L, "person", 2001L, "employee", 3001L));
        Date start = new Date(1700000000000L);
        save(create("ham_dispatchrecordchg", "billno", "EXP-1", "person", 2001L, "depemp", depemp, "startdate", start));
        save(create("ham_dispatchrecordchg", "billno", "EXP-2", "person", 2002L, "depemp", depemp, "startdate", start));
        // Two bills share the depemp, but only the bill number in the message content (EXP-1) is
        // read, giving one entity.
        List<CoreHRMessageContentEntity> list = HELPER.splitMsgReceiveLog(dispatchMessage("EXP-1"));
        assertEquals(1, list.size());
        CoreHRMessageContentEntity entity = list.get(0);
        assertEquals(2001L, entity.getPersonId());
        // The person version id equals the person id (2001) here, and the employee comes from
        // depemp.employee (3001).
        assertEquals(2001L, entity.getPersonVId());
        assertEquals(depemp.getLong("id"), entity.getDepempId());
        assertEquals(3001L, entity.getEmployeeId());
        // The flow type is "0", and the category id 1090 is the action type id that
        // dispatchMessage gives the message.
        assertEquals("0", entity.getFlowType());
        assertEquals("EXP-1", entity.getBillNo());
        assertEquals(start, entity.getEffectTime());
        assertEquals(1090L, entity.getBizCategoryId());
        assertTrue(HELPER.validateMsgEntity(entity).get("success").equals(Boolean.TRUE));
        // An unknown bill yields null, while a null bill number yields an empty list. The caller
        // has to handle both results.
        assertNull(HELPER.splitMsgReceiveLog(dispatchMessage("EXP-9")));
        assertTrue(HELPER.splitMsgReceiveLog(dispatchMessage(null)).isEmpty());
        ORM.create().delete("hrcs_apiconfig", null);
        assertTrue(HELPER.splitMsgReceiveLog(dispatchMessage("EXP-1")).isEmpty());
    }

    @Test
    void tasksAreSplitByAppWithAllowAndBlockSets() {
        seed();
        TaskCenterCreateAsyncHelper helper = TaskCenterCreateAsyncHelper.getInstance();
        DynamicObject bu = ORM.create().query("bos_org", null, null)[0];
        // The arrangement is matched by subscription number and business unit; its sourcevid
        // points to the version row read next.
        DynamicObject arrangement = helper.matchTaskRuleDyobj(MSG_SUB_NO, bu.getLong("id"));
        DynamicObject version = ORM.create().queryOne("hpdi_taskrule", arrangement.getLong("sourcevid"));
        DynamicObject tpl = save(create("hsbs_payrollactgtpl", "bizapp", "app-sal"));
        DynamicObject rule = save(create("hpdi_collarulesal", "number", "SAL-R2", "enable", "1", "status", "C",
                "payrollactgtpl", tpl));
        // A second salary rule is added to the version. Its template's app puts it into the hsas
        // task, which then holds two entries.
        DynamicObject entry = version.getDynamicObjectCollection("entryentity").addNew();
        entry.set("collarule", rule);
        entry.set("collaruletype", "hpdi_collarulesal");
        Map<String, Object> map = new HashMap<>();
        map.put("taskArrange", arrangement);
        map.put("taskArrangeV", version);
        map.put("bu", bu);
        map.put("msgReceiveLog", save(message("T1", 0L)));
        map.put("personId", 2001L);
        // Each entry reads app=arrangeseq:entry count. An allow set keeps only the listed app, a
        // block set removes it, and the same app in both leaves nothing.
        assertEquals("{hcdm=2:1, hsas=1:2}", split(helper, map, null, null));
        assertEquals("{hcdm=2:1}", split(helper, map, "hcdm", null));
        assertEquals("{hsas=1:2}", split(helper, map, null, "hcdm"));
        assertEquals("{}", split(helper, map, "hcdm", "hcdm"));
    }

    @Test
    void failedCreationStoresCWithErrorMessage() throws Exception {
        seed();
        DynamicObject rec = changeRecord(2001L, 3001L, 4001L, 5001L);
        row(rec, 2002L, 0L, "1", null);
        // A row without depemp stores status C with the parse error and creates no task.
        assertFailure(save(rec).getLong("id"), "组织人为空", null);
        rec = changeRecord(2001L, 0L, 4001L, 5001L);
        // Employee id 0 makes the error name hrpi_employee.
        assertFailure(save(rec).getLong("id"), "hrpi_employee", null);
        long recordId = save(changeRecord(2001L, 3001L, 4001L, 5001L)).getLong("id");
        // Every message contains the empty text, so here only the non-empty check in assertFailure
        // applies, for a subscription number that matches nothing.
        assertFailure(recordId, "", "SUB-OTHER");
        DynamicObject cdm = ORM.create().query("hpdi_collarulecdm", null, null)[0];
        cdm.set("enable", "0");
        save(cdm);
        // Disabling the only hpdi_collarulecdm rule makes the error name its number, CDM-R1.
        assertFailure(recordId, "CDM-R1", null);
    }

    private void assertFailure(long recordId, String text, String msgSubNo) throws Exception {
        // A distinct number per call (F1, F2, ...) lets waitForTaskCreation find this message
        // among earlier ones.
        String number = "F" + (++seq);
        DynamicObject msg = message(number, recordId);
        if (msgSubNo != null) {
            msg.set("msgsubno", msgSubNo);
        }
        assertTrue(HELPER.consumerSaveMsg(msg).isSuccess());
        DynamicObject stored = waitForTaskCreation(number);
        assertEquals("C", stored.getString("taskcreatestatus"));
        // The stored error is passed as the failure text, so a mismatch shows what was actually
        // written.
        assertTrue(stored.getString("errormsg").contains(text), stored.getString("errormsg"));
        assertFalse(stored.getString("errormsg").isEmpty());
        assertEquals(0, tasks(stored.getLong("id")).length);
    }

    private static String split(TaskCenterCreateAsyncHelper helper, Map<String, Object> map, String allow, String block) {
        // The sets are replaced on the shared map at each call, so one case's filters never carry
        // into the next.
        map.put("appNumberSet", allow == null ? Collections.emptySet() : Collections.singleton(allow));
        map.put("blackAppNumberSet", block == null ? Collections.emptySet() : Collections.singleton(block));
        // A TreeMap sorts by app number, so the string is stable whatever order the tasks come
        // back in.
        Map<String, String> result = new TreeMap<>();
        for (DynamicObject task : helper.generateTaskCenter(map)) {
            result.put(apps(new DynamicObject[] {task}).get(0),
                    task.getInt("arrangeseq") + ":" + task.getDynamicObjectCollection("entryentity").size());
        }
        return result.toString();
    }

    private List<CoreHRMessageContentEntity> split(DynamicObject rec) {
        // record() leaves the record unsaved, so it is saved here to get the id that the
        // S-numbered message points to.
        return HELPER.splitMsgReceiveLog(save(message("S" + (++seq), save(rec).getLong("id"))));
    }

    private static DynamicObject dispatchMessage(String billNo) {
        // The bill number travels in a map serialized to Base64 in msgcontent; a null value is
        // kept as is.
        Map<String, Object> content = new HashMap<>(2);
        content.put("billNo", billNo);
        // Action type id 1090 is what the parse later reports as the business category id.
        DynamicObject action = save(create("hrcs_msgaction", "actiontype", save(create("hrcs_actiontype", "id", 1090L))));
        return save(create("hpdi_msgreceive", "number", "D", "msgaction", action,
                "msgcontent", SerializationUtils.serializeToBase64(content)));
    }

    private static DynamicObject record(DynamicObject category) {
        return create("hpfs_chgrecord", "billno", "BILL", "effecttime", new Date(), "chgcategory", category);
    }

    private static DynamicObject category(long id, long eventId) {
        // Event id 0 leaves the category without a change event. Any other id saves an event with
        // that id.
        return save(create("hpfs_chgcategory", "id", id, "chgevent",
                eventId == 0L ? null : save(create("hpfs_chgevent", "id", eventId))));
    }

    /** A person row; depemp 0 leaves the row without depemp. */
    private static DynamicObject row(DynamicObject rec, long person, long depemp, String flowType, String chgMode) {
        DynamicObject row = rec.getDynamicObjectCollection("entryentity").addNew();
        row.set("personid", person);
        // Derived ids: person 2 gives employee 1002 and cmpemp 2002.
        row.set("employeeid", person + 1000L);
        row.set("cmpempid", person + 2000L);
        row.set("depempid", depemp);
        row.set("flowtype", flowType);
        // All four change-mode fields get the same value; only a field changed afterwards, as in
        // the part-time case, differs.
        for (String prefix : new String[] {"person", "employee", "cmpemp", "depemp"}) {
            row.set(prefix + "chgmode", chgMode);
        }
        return row;
    }

    private static List<Long> persons(List<CoreHRMessageContentEntity> list) {
        return list.stream().map(CoreHRMessageContentEntity::getPersonId).collect(Collectors.toList());
    }

    private static DynamicObject[] tasks(long msgId) {
        // Tasks are linked to the stored message log through orgmsgrecvcenter.
        return ORM.create().query("hpdi_taskcenter", new QFilter[] {new QFilter("orgmsgrecvcenter.id", "=", msgId)}, null);
    }

    private static List<String> apps(DynamicObject[] tasks) {
        // The app numbers of all given tasks are put into one sorted list; split relies on a
        // single task giving exactly one.
        return Arrays.stream(tasks).flatMap(t -> t.getDynamicObjectCollection("collaapp").stream())
                .map(a -> a.getString("fbasedataid.number")).sorted().collect(Collectors.toList());
    }
}

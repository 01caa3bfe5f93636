/*
 * Tests the summary verify-bill listener as reached through the group config. setUp saves a config
 * naming the listener class with spaces around it, creates a summary bill already linked to task
 * center 11, and registers every listener of group "summary" on a Guava EventBus. A
 * WriteBackTaskIdEvent carries, per bill id, task maps of id and class. A ClearTaskIdEvent carries
 * ids to remove per bill. The tests check that write-back adds only new, complete entries and that
 * clearing uses the bill's current task class.
 */
package kd.swc.hpdi.business.verify.listener;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.eventbus.EventBus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;

class SummaryVerifyBillListenerTest {

    /**
     * One helper instance for all tests; it reads the config rows on each query.
     */
    private static final CollaMsgVerifyBillHelper HELPER = CollaMsgVerifyBillHelper.getInstance();

    private EventBus bus;
    private long billId;

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        bindContext();
        save(create("hpdi_verifybillconfig", "group", "summary", "formid", "hpdi_summaryvbill",
                "servicename", " " + SummaryVerifyBillListener.class.getName() + " "));
        DynamicObject bill = create("hpdi_summaryvbill", "collataskclass", "hpdi_taskcenter");
        // The bill starts with task center 11 already linked.
        bill.getDynamicObjectCollection("multaskcenter").addNew().set("fbasedataid", 11L);
        billId = save(bill).getLong("id");
        bus = new EventBus();
        // Guava's EventBus delivers events on the posting thread, so each post has finished before
        // the next assert.
        HELPER.queryListenerByGroupConfig("summary").forEach(bus::register);
    }

    private static Map<String, Object> task(long id, String taskClass) {
        Map<String, Object> task = new HashMap<>();
        task.put("collaTaskId", id);
        task.put("collaTaskClass", taskClass);
        return task;
    }

    private void writeBack(Map<String, Object>... tasks) {
        // Wraps the tasks as idMap → {billId → list of tasks}, the shape the write-back event
        // expects.
        bus.post(new WriteBackTaskIdEvent(Collections.singletonMap("idMap", Collections.singletonMap(billId, Arrays.asList(tasks)))));
    }

    private DynamicObject bill() {
        return ORM.create().queryOne("hpdi_summaryvbill", billId);
    }

    private List<Long> ids(String field) {
        // Sorting the ids makes the comparison independent of row order.
        return bill().getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid.id")).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void writeBackThenClearKeepTheBillsTaskLinks() {
        writeBack(task(12L, "hpdi_taskcenter"), task(21L, "hpdi_collatask"));
        // 12 joins 11 in multaskcenter and 21 goes to mulcollatask; the bill's class becomes
        // hpdi_collatask, the class of the second task.
        assertEquals(Arrays.asList(11L, 12L), ids("multaskcenter"));
        assertEquals(Collections.singletonList(21L), ids("mulcollatask"));
        assertEquals("hpdi_collatask", bill().getString("collataskclass"));

        // The clear asks for ids 21 and 11; with class hpdi_collatask only mulcollatask is
        // cleared, so 11 stays linked.
        Map<Long, Set<Long>> clear = Collections.singletonMap(billId, new HashSet<>(Arrays.asList(21L, 11L)));
        bus.post(new ClearTaskIdEvent(Collections.singletonMap("clearDataMap", clear)));
        // the bill's task class picks the collection to clear
        assertEquals(Collections.emptyList(), ids("mulcollatask"));
        assertEquals(Arrays.asList(11L, 12L), ids("multaskcenter"));
    }

    @Test
    void writeBackSkipsIdsAlreadyPresentAndIncompleteEntries() {
        // 11 is already linked, so write-back adds only 12.
        writeBack(task(11L, "hpdi_taskcenter"), task(12L, "hpdi_taskcenter"));
        assertEquals(Arrays.asList(11L, 12L), ids("multaskcenter"));
        // One entry has id 0 and the other a null class; both are skipped, and the bill's class
        // does not change.
        writeBack(task(0L, "hpdi_collatask"), task(31L, null));
        assertEquals("hpdi_taskcenter", bill().getString("collataskclass"));
        assertEquals(Collections.emptyList(), ids("mulcollatask"));
    }

    @Test
    void listenersFromTheGroupConfig() {
        List<IVerifyBillListener> listeners = HELPER.queryListenerByGroupConfig("summary");
        assertEquals(1, listeners.size());
        assertEquals("hpdi_summaryvbill", listeners.get(0).getBillFormId());
        // A group with no config rows gives an empty list.
        assertTrue(HELPER.queryListenerByGroupConfig("other").isEmpty());
        // one class that cannot be loaded discards the whole group
        save(create("hpdi_verifybillconfig", "group", "summary", "servicename", "no.such.Listener"));
        assertTrue(HELPER.queryListenerByGroupConfig("summary").isEmpty());
    }
}

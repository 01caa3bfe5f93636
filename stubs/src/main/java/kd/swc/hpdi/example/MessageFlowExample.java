/*
 * The start: plays the host platform's part for one core-HR message. It creates the request
 * context, seeds the rows the message flow needs in the stand-in store, delivers one message
 * through HPDICollaMsgServiceHelper.consumerSaveMsg, waits for the task creation and prints the
 * stored message and the tasks created from it. Run with `mvn -q compile exec:java`.
 */
package kd.swc.hpdi.example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;

public class MessageFlowExample {

    public static final String MSG_SUB_NO = "SUB-HIRE";

    public static void main(String[] args) throws InterruptedException {
        bindContext();
        long recordId = seed();
        DynamicObject msg = message("MSG-0001", recordId);
        System.out.println("consumerSaveMsg: " + HPDICollaMsgServiceHelper.getInstance().consumerSaveMsg(msg));
        DynamicObject stored = waitForTaskCreation("MSG-0001");
        System.out.println("message " + stored.getString("number") + ": taskcreatestatus="
                + stored.getString("taskcreatestatus") + " errormsg=" + stored.getString("errormsg"));
        for (DynamicObject task : ORM.create().query("hpdi_taskcenter",
                new QFilter[] {new QFilter("orgmsgrecvcenter.id", "=", stored.getLong("id"))}, "number")) {
            StringBuilder apps = new StringBuilder();
            task.getDynamicObjectCollection("collaapp").forEach(app -> apps.append(app.getString("fbasedataid.number")));
            System.out.println("task " + task.getString("number") + ": app=" + apps + " status="
                    + task.getString("taskexecutestatus") + " person=" + task.getLong("person.id")
                    + " rules=" + task.getDynamicObjectCollection("entryentity").size());
        }
        System.exit(0);
    }

    /** Creates and binds the request context of user 1, as the host does for each request. */
    public static void bindContext() {
        RequestContext context = RequestContext.create(true);
        context.setTenantId("tenant");
        context.setAccountId("account");
        context.setUserId("1");
        context.setOrgId(1L);
        RequestContextThreadBinder.bind(context);
    }

    /**
     * Seeds the subscription, the BU, a task arrangement (and its version) whose two collaboration
     * rules belong to two business apps, and the change record of one hired person.
     *
     * @return the change record's id, which the message points to
     */
    public static long seed() {
        DynamicObject bu = save(create("bos_org", "number", "BU01", "name", "Payroll BU"));
        DynamicObject subscriber = save(create("hrcs_msgsubscriber", "number", MSG_SUB_NO, "msgsubno", MSG_SUB_NO));
        save(create("hpdi_buvalue", "msgsubno", MSG_SUB_NO, "enable", "1", "adminorgid", 0L, "hrbu", bu));
        DynamicObject salaryRule = rule("hpdi_collarulesal", "SAL-R1", app("app-sal", "hsas"));
        DynamicObject cdmRule = rule("hpdi_collarulecdm", "CDM-R1", app("app-cdm", "hcdm"));
        DynamicObject arrangement = create("hpdi_taskrule", "number", "TR-001", "name", "Hire arrangement",
                "createorg", bu, "msgsubscriber", subscriber, "status", "C", "enable", "1", "iscurrentversion", true);
        addRuleEntry(arrangement, salaryRule);
        addRuleEntry(arrangement, cdmRule);
        save(arrangement);
        DynamicObject version = create("hpdi_taskrule", "number", "TR-001", "status", "C", "enable", "1",
                "iscurrentversion", false, "boid", arrangement.getLong("id"));
        addRuleEntry(version, salaryRule);
        addRuleEntry(version, cdmRule);
        save(version);
        arrangement.set("sourcevid", version.getLong("id"));
        save(arrangement);
        return save(changeRecord(2001L, 3001L, 4001L, 5001L)).getLong("id");
    }

    /** A change record of one hired person (inbound flow) with the ids of person, employee, assignment. */
    public static DynamicObject changeRecord(long personId, long employeeId, long cmpempId, long depempId) {
        save(create("hrpi_depemp", "boid", depempId, "iscurrentversion", true, "isprimary", true,
                "person", personId));
        DynamicObject record = create("hpfs_chgrecord", "billno", "HIRE-001", "billid", 9001L, "effecttime", new Date(),
                "datastatus", "1", "evententity", "hpfs_hire", "chgcategory", save(create("hpfs_chgcategory")));
        DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
        row.set("personid", personId);
        row.set("employeeid", employeeId);
        row.set("cmpempid", cmpempId);
        row.set("depempid", depempId);
        row.set("flowtype", "1");
        return record;
    }

    /** A core-HR message as the message center hands it on, pointing at the change record. */
    public static DynamicObject message(String number, long recordId) {
        Map<String, Object> content = new HashMap<>(4);
        content.put("recordId", recordId);
        content.put("affactionId", 0L);
        DynamicObject action = save(create("hrcs_msgaction", "number", "hire",
                "actiontype", save(create("hrcs_actiontype", "number", "hire"))));
        return create("hpdi_msgreceive", "number", number, "msgsubno", MSG_SUB_NO,
                "msgbusinesstype", save(create("hrcs_msgbusinesstype", "number", "hire")), "msgaction", action,
                "msgapp", app("app-hpfs", "hpfs"), "msgcenterbo", save(create("hrcs_msgcenter", "number", number)),
                "msgcontent", SerializationUtils.serializeToBase64(content));
    }

    /** Waits until task creation has left status "A" (started) and returns the stored message. */
    public static DynamicObject waitForTaskCreation(String number) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DynamicObject[] stored = ORM.create().query("hpdi_msgreceive",
                    new QFilter[] {new QFilter("number", "=", number)}, "id desc");
            if (stored.length > 0 && !"A".equals(stored[0].getString("taskcreatestatus"))) {
                return stored[0];
            }
            Thread.sleep(50L);
        }
        throw new IllegalStateException("task creation did not finish for " + number);
    }

    private static DynamicObject app(String id, String number) {
        DynamicObject app = ORM.create().queryOne("hbss_bizapp", id);
        return app != null ? app : save(create("hbss_bizapp", "id", id, "number", number, "name", number));
    }

    private static DynamicObject rule(String ruleClass, String number, DynamicObject app) {
        DynamicObject template = save(create("hsbs_payrollactgtpl", "number", number + "-TPL", "bizapp", app));
        DynamicObject rule = save(create(ruleClass, "number", number, "name", number, "enable", "1", "status", "C",
                "payrollactgtpl", template));
        rule.set("sourcevid", rule.getLong("id"));
        return save(rule);
    }

    private static void addRuleEntry(DynamicObject arrangement, DynamicObject rule) {
        DynamicObject entry = arrangement.getDynamicObjectCollection("entryentity").addNew();
        entry.set("collarule", rule);
        entry.set("collaruletype", rule.getDynamicObjectType().getName());
        entry.set("ismanualverify", false);
    }

    public static DynamicObject create(String entity, Object... nameValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject object) {
        ORM.create().save(new DynamicObject[] {object});
        return object;
    }
}

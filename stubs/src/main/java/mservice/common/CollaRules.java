/* Support for the replacements of the payroll-side services (hsas IHSASService, itc IITCCloudCollaService):
 * a collaboration rule stored as plain rows is walked to its collaboration triggers
 * (rule entryentity.payrollact -> hsbs_payrollact entryentity.triggercolla -> hsbs_triggercolla), and each
 * trigger's business object is filled from the data the caller hands over; the results are written back on
 * the stored task as the payroll side does (writeBack). No rule engine is rebuilt. */
package mservice.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;

public final class CollaRules {

    private CollaRules() {
    }

    /** Rule key as the callers build it: rule entity name, "#", rule id. */
    public static String ruleKey(String ruleClass, long ruleId) {
        return ruleClass + "#" + ruleId;
    }

    /** The collaboration triggers of a rule, in entry order, without duplicates. */
    public static List<DynamicObject> triggers(DynamicObject rule) {
        Set<Long> triggerIds = new LinkedHashSet<>();
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObject act = StoreRows.one("hsbs_payrollact", entry.getLong("payrollact.id"));
            if (act == null) {
                continue;
            }
            for (DynamicObject actEntry : act.getDynamicObjectCollection("entryentity")) {
                long triggerId = actEntry.getLong("triggercolla.id");
                if (triggerId != 0L) {
                    triggerIds.add(triggerId);
                }
            }
        }
        List<DynamicObject> triggers = new ArrayList<>(triggerIds.size());
        for (Long triggerId : triggerIds) {
            DynamicObject trigger = StoreRows.one("hsbs_triggercolla", triggerId);
            if (trigger != null) {
                triggers.add(trigger);
            }
        }
        return triggers;
    }

    /**
     * The rule's data: per trigger, "<entity>" holds a new object of the trigger's business object with
     * each mapped field (paramentryentity.fieldkey) filled from the source, and "<entity>_<pfieldkey>"
     * holds each execution parameter (exeparamentryentity.pfieldkey) read from the source.
     */
    public static Map<String, Object> ruleData(List<DynamicObject> triggers, Source source) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (DynamicObject trigger : triggers) {
            String entity = trigger.getString("entityobject.number");
            if (entity == null || entity.isEmpty()) {
                continue;
            }
            if (!trigger.getDynamicObjectCollection("paramentryentity").isEmpty()) {
                DynamicObject object = StoreRows.newObject(entity);
                for (DynamicObject param : trigger.getDynamicObjectCollection("paramentryentity")) {
                    String fieldKey = param.getString("fieldkey");
                    Object value = source.lookup(fieldKey);
                    if (value != null) {
                        object.set(fieldKey, value);
                    }
                }
                data.put(entity, object);
            }
            for (DynamicObject param : trigger.getDynamicObjectCollection("exeparamentryentity")) {
                String key = entity + "_" + param.getString("pfieldkey");
                Object value = source.lookup(key);
                data.put(key, value != null ? value : source.lookup(param.getString("pfieldkey")));
            }
        }
        return data;
    }

    /**
     * Runs the entries of a task (taskCenterEntryData): each entry's rule (its version when stored, else
     * the rule itself) is walked to its triggers; the business objects (taken from the verify bill data
     * when it holds the trigger's object, else built by ruleData) are saved to the store. An entry that
     * fails with stopAfterFail makes the later entries fail unrun. Entries whose rule the filter rejects
     * are left out of the answer.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> execute(Map<String, Object> param, Predicate<DynamicObject> ruleFilter) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        Object entries = param.get("taskCenterEntryData");
        if (!(entries instanceof Collection)) {
            return result;
        }
        Map<String, Object> verifyData = param.get("verifyBillData") instanceof Map
                ? (Map<String, Object>) param.get("verifyBillData") : new LinkedHashMap<>();
        Source source = new Source(param, (Map<String, Object>) param.get("msgEntity"),
                (Map<String, Object>) param.get("convertedApiResult"), verifyData);
        String stoppedBy = null;
        for (Object item : (Collection<Object>) entries) {
            Map<String, Object> entry = (Map<String, Object>) item;
            long entryId = StoreRows.toLong(entry.get("centerEntId"));
            String ruleClass = (String) entry.get("payRollActGrpClass");
            long ruleId = StoreRows.toLong(entry.get("payRollActGrpId"));
            long ruleVid = StoreRows.toLong(entry.get("payRollActGrpVid"));
            DynamicObject rule = ruleClass == null ? null : StoreRows.one(ruleClass, ruleVid != 0L ? ruleVid : ruleId);
            if (rule == null && ruleClass != null && ruleVid != 0L) {
                rule = StoreRows.one(ruleClass, ruleId);
            }
            if (rule != null && !ruleFilter.test(rule)) {
                continue;
            }
            if (stoppedBy != null) {
                result.put(entryId, answer(false, "Not executed: rule " + stoppedBy + " failed before it."));
                continue;
            }
            Map<String, Object> answer = rule == null
                    ? answer(false, "Collaboration rule " + ruleKey(ruleClass, ruleId) + " not found.")
                    : run(rule, source, verifyData);
            result.put(entryId, answer);
            if (!(Boolean) answer.get("success") && Boolean.TRUE.equals(entry.get("stopAfterFail"))) {
                stoppedBy = ruleKey(ruleClass, ruleId);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(DynamicObject rule, Source source, Map<String, Object> verifyData) {
        String name = rule.getDynamicObjectType().getName() + "#" + rule.getPkValue();
        if ("0".equals(rule.getString("enable"))) {
            return answer(false, "Collaboration rule " + name + " is disabled.");
        }
        List<DynamicObject> triggers = triggers(rule);
        Map<String, Object> data = ruleData(triggers, source);
        List<DynamicObject> toSave = new ArrayList<>();
        Set<String> entities = new LinkedHashSet<>();
        for (DynamicObject trigger : triggers) {
            String entity = trigger.getString("entityobject.number");
            Object fromBill = verifyData.get(entity);
            if (fromBill instanceof List && !((List<?>) fromBill).isEmpty()) {
                toSave.addAll((List<DynamicObject>) fromBill);
            } else if (data.get(entity) instanceof DynamicObject) {
                toSave.add((DynamicObject) data.get(entity));
            } else {
                continue;
            }
            entities.add(entity);
        }
        try {
            StoreRows.save(toSave.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            return answer(false, e.getMessage());
        }
        return answer(true, "Saved " + toSave.size() + " row(s) of " + (entities.isEmpty() ? "no entity" : String.join(",", entities)) + ".");
    }

    /**
     * What the payroll side does with its answer: writes each answered entry back on the stored task
     * (param taskCenterClass/taskCenterId): status "D" (result = msg) or "E" (executefailmsgent = msg),
     * time and manner. Once no entry of the task is left unanswered, the task gets "D" when all are "D",
     * else "E" with the failed entries' messages, and the hpdi side is called back: the message center is
     * told, then the next tasks of the message run (so a later task's callback is always the last). No
     * stored task: nothing is written.
     */
    public static void writeBack(Map<String, Object> param, Map<Long, Map<String, Object>> result) {
        Object taskClass = param.get("taskCenterClass");
        DynamicObject task = taskClass == null ? null : StoreRows.one(String.valueOf(taskClass), param.get("taskCenterId"));
        if (task == null || result.isEmpty()) {
            return;
        }
        boolean done = true;
        List<String> failures = new ArrayList<>();
        for (DynamicObject entry : task.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> answer = result.get(entry.getLong("id"));
            if (answer != null) {
                boolean success = Boolean.TRUE.equals(answer.get("success"));
                entry.set("taskexecutestatusent", success ? "D" : "E");
                entry.set(success ? "result" : "executefailmsgent", answer.get("msg"));
                entry.set("taskexecutetime", new Date());
                entry.set("taskexecmanner", param.get("taskExecManner"));
            }
            String status = entry.getString("taskexecutestatusent");
            done &= "D".equals(status) || "E".equals(status);
            if ("E".equals(status)) {
                failures.add(entry.getString("executefailmsgent"));
            }
        }
        if (done) {
            task.set("taskexecutestatus", failures.isEmpty() ? "D" : "E");
            task.set("executefailmsg", failures.isEmpty() ? null : String.join(";", failures));
        }
        StoreRows.save(task);
        if (done) {
            HPDICollaMsgServiceHelper hpdi = HPDICollaMsgServiceHelper.getInstance();
            hpdi.callBackHrmpMsgCenter(task, failures.isEmpty() ? "" : String.join(";", failures));
            hpdi.executeOtherFlowInTasks(new DynamicObject[] {task});
        }
    }

    public static Map<String, Object> answer(boolean success, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("msg", msg);
        return answer;
    }

    /** Where field values come from: verify-bill loose values, the message entity, scalar parameters, API rows. */
    public static final class Source {
        private final Map<String, Object> params;
        private final Map<String, Object> msgEntity;
        private final Map<String, Object> apiData;
        private final Map<String, Object> billValues;

        public Source(Map<String, Object> params, Map<String, Object> msgEntity, Map<String, Object> apiData,
                Map<String, Object> billValues) {
            this.params = params == null ? new LinkedHashMap<>() : params;
            this.msgEntity = msgEntity == null ? new LinkedHashMap<>() : msgEntity;
            this.apiData = apiData == null ? new LinkedHashMap<>() : apiData;
            this.billValues = billValues == null ? new LinkedHashMap<>() : billValues;
        }

        public Object lookup(String key) {
            if (key == null) {
                return null;
            }
            Object value = billValues.get(key);
            if (value != null && !(value instanceof Collection)) {
                return value;
            }
            if (msgEntity.get(key) != null) {
                return msgEntity.get(key);
            }
            value = params.get(key);
            if (value != null && !(value instanceof Map) && !(value instanceof Collection)) {
                return value;
            }
            for (Object rows : apiData.values()) {
                for (Object row : rows instanceof Collection ? (Collection<?>) rows : java.util.Collections.singletonList(rows)) {
                    value = read(row, key);
                    if (value != null) {
                        return value;
                    }
                }
            }
            return null;
        }

        private static Object read(Object row, String key) {
            if (row instanceof Map) {
                return ((Map<?, ?>) row).get(key);
            }
            if (row instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) row;
                if (StoreRows.fieldKinds(object.getDynamicObjectType().getName()).containsKey(key)) {
                    return object.get(key);
                }
            }
            return null;
        }
    }
}

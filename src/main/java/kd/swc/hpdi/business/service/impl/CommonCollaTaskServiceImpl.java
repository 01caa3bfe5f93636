/*
 * Builds collaboration task objects and splits them by business app. createCollaTaskFromMap fills
 * a new task header from the field map. It gathers the rule versions named on the verify bill into
 * a table keyed by rule class and boid, and passes that table to initTaskCenterEntry. That method
 * copies each arrangement-version entry into a task entry; when no version table exists, it looks
 * versions up afterwards through queryAndSetPayRollActv. splitTaskByApp groups the entries by the
 * business app of each rule's template and returns one task copy per app.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

class CommonCollaTaskServiceImpl implements ICollaTaskService {
    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject msgReceiveLog = (DynamicObject)fieldDataMap.get("msgReceiveLog");
        DynamicObject bu = (DynamicObject)fieldDataMap.get("bu");
        DynamicObject taskArrange = (DynamicObject)fieldDataMap.get("taskArrange");
        DynamicObject taskArrangeV = (DynamicObject)fieldDataMap.get("taskArrangeV");
        DynamicObject verifyBill = (DynamicObject)fieldDataMap.get("verifyBill");
        // msgReceiveLog, bu and taskArrangeV must be present. taskArrange is also needed below,
        // because its entity name chooses the task entity.
        Assert.notNull(msgReceiveLog);
        Assert.notNull(bu);
        Assert.notNull(taskArrangeV);

        String executeType = (String)fieldDataMap.get("executeType");
        // executeSeq may be absent; it is then stored as null in executeseq.
        Integer executeSeq = (Integer)fieldDataMap.get("executeSeq");
        if (SWCStringUtils.isEmpty(executeType)) {
            executeType = "manner";
        }

        // 获取协作任务中心单据类型
        String collaTaskNumber =
                HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(taskArrange.getDataEntityType().getName());
        // The helper is bound to the matched entity, so the empty header, its entry collection and
        // the generated id all use that entity's metadata.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(collaTaskNumber);
        // create dy
        DynamicObject taskCenterDyobj = serviceHelper.generateEmptyDynamicObject();

        taskCenterDyobj.set("orgmsgrecvcenter", msgReceiveLog);
        taskCenterDyobj.set("org", bu);
        taskCenterDyobj.set("executeseq", executeSeq);
        if (verifyBill != null) {
            // Only the verify bill's primary key is stored, not the bill object.
            taskCenterDyobj.set("sumverifybillid", verifyBill.getPkValue());
        }
        taskCenterDyobj.set("changetime", fieldDataMap.get("changeTime"));
        taskCenterDyobj.set("flowtype", fieldDataMap.get("flowType"));
        taskCenterDyobj.set("orgteam", fieldDataMap.get("orgTeam"));
        taskCenterDyobj.set("dutyworkrole", fieldDataMap.get("dutyWorkRole"));
        // Creator and modifier both get the account id of the current request context.
        String accountId = RequestContext.get().getAccountId();
        taskCenterDyobj.set("creator", accountId);
        taskCenterDyobj.set("modifier", accountId);
        // One Date instance is used, so createtime and modifytime are identical.
        Date date = new Date();
        taskCenterDyobj.set("createtime", date);
        taskCenterDyobj.set("modifytime", date);
        // name
        taskCenterDyobj.set("name",
                ResManager.loadKDString("{0}任务", "CommonCollaTaskServiceImpl_0", "swc-hpdi-business",
                        msgReceiveLog.getString("name")));
        // number
        taskCenterDyobj.set("number", CodeRuleServiceHelper.readNumber(collaTaskNumber, taskCenterDyobj, null));
        // enable
        taskCenterDyobj.set("enable", "1");
        // status
        taskCenterDyobj.set("status", "C");
        // taskcreatemanner
        taskCenterDyobj.set("taskcreatemanner", "B");
        // taskexecutestatus
        taskCenterDyobj.set("taskexecutestatus", "B");
        // id
        taskCenterDyobj.set("id", ORM.create().genLongId(collaTaskNumber));
        // MapUtils.getLong returns null for a missing or non-numeric key, so an absent personId,
        // employeeId, depempId or cmpempId leaves that reference null.
        taskCenterDyobj.set("person", MapUtils.getLong(fieldDataMap, "personId"));
        taskCenterDyobj.set("employee", MapUtils.getLong(fieldDataMap, "employeeId"));
        taskCenterDyobj.set("depemp", MapUtils.getLong(fieldDataMap, "depempId"));
        taskCenterDyobj.set("cmpemp", MapUtils.getLong(fieldDataMap, "cmpempId"));

        // Starts as an empty collection of the task entity's entry type; initTaskCenterEntry fills
        // it.
        taskCenterDyobj.set("entryentity", serviceHelper.generateEmptyEntryCollection(taskCenterDyobj, "entryentity"));

        // Stays empty when there is no verify bill, which makes initTaskCenterEntry query the
        // versions itself.
        Table<String, Long, DynamicObject> crTable = HashBasedTable.create();
        if (verifyBill != null) {
            DynamicObjectCollection collaRuleEntryV = verifyBill.getDynamicObjectCollection("collaruleventry");

            Map<String, Set<Long>> idMap = new HashMap<>();
            collaRuleEntryV.stream().forEach(item -> {
                String collaRuleVClass = item.getString("collarulevclass");
                long collaRuleVid = item.getLong("collarulev.id");
                // Rows with no rule class or with version id 0 are skipped. The sets drop
                // duplicates, so two rows of class A with version 5 yield {A=[5]}.
                if (!SWCStringUtils.isEmpty(collaRuleVClass) && collaRuleVid != 0) {
                    Set<Long> tempIds = idMap.computeIfAbsent(collaRuleVClass, it -> new HashSet<>(16));
                    tempIds.add(collaRuleVid);
                }
            });
            // The result is read elsewhere as rule class, then queried id, then object.
            crTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(idMap);
        }

        // 按规则类型和 boid 索引协作规则版本，同一键后出现的覆盖先出现的
        Table<String, Long, DynamicObject> crVTable = HashBasedTable.create();
        if (!crTable.isEmpty()) {
            for (Table.Cell<String, Long, DynamicObject> cell : crTable.cellSet()) {
                // Re-keying by boid lets initTaskCenterEntry find a version through the
                // arrangement entry's rule id. For example, version 5 with boid 100 in class A
                // becomes cell (A, 100).
                crVTable.put(cell.getRowKey(), cell.getValue().getLong("boid"), cell.getValue());
            }
        }

        initTaskCenterEntry(taskCenterDyobj, taskArrangeV, crVTable);

        return taskCenterDyobj;
    }

    @Override
    public List<DynamicObject> createCollaTaskEachAppFromMap(Map<String, Object> fieldDataMap) {
        // Splitting is offered only through splitTaskByApp; this variant always returns an empty
        // list.
        return Collections.emptyList();
    }

    /**
     * Adds one task entry for each arrangement-version entry that names a rule class, and finally
     * resets taskexecutenum to 0.
     */
    private void initTaskCenterEntry(DynamicObject taskCenter, DynamicObject taskArrangeV,
            Table<String, Long, DynamicObject> crVTable) {
        Map<String, Set<Long>> waitQueryCrIdMap = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(taskCenter.getDynamicObjectType().getName());

        DynamicObjectCollection taskCenterEnts = taskCenter.getDynamicObjectCollection("entryentity");

        DynamicObjectCollection taskArrangeEnts = taskArrangeV.getDynamicObjectCollection("entryentity");
        // When true, the version lookup inside the loop is skipped and versions are fetched after
        // the loop.
        boolean empty = crVTable == null || crVTable.isEmpty();
        for (int i = 0; i < taskArrangeEnts.size(); i++) {
            DynamicObject taskArrangeEnt = taskArrangeEnts.get(i);
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(taskCenter, "entryentity");
            // seq is the 1-based position in the arrangement and is set before the skip below.
            // Skipped entries therefore leave gaps: if only arrangement entries 1 and 3 have a
            // class, the task gets seqs 1 and 3.
            newEntryDy.set("seq", i + 1);
            // 协作规则类型
            String collaRuleClass = taskArrangeEnt.getString("collaruletype");
            // 未选择协作规则，跳过
            if (SWCStringUtils.isEmpty(collaRuleClass)) {
                continue;
            }
            // 协作规则
            DynamicObject collaRule = new SWCDataServiceHelper(collaRuleClass).generateEmptyDynamicObject();
            // Only the id is set, on an empty object of the rule's class, so the entry references
            // the rule without loading it.
            collaRule.set("id", taskArrangeEnt.get("collarule.id"));
            newEntryDy.set("collarule", collaRule);
            // 执行失败终止后续
            newEntryDy.set("stopexecafterfail", taskArrangeEnt.get("stopexecafterfail"));
            // 协作规则执行状态，初始为未执行
            newEntryDy.set("taskexecutestatusent", "B");
            // 失败原因
            newEntryDy.set("executefailmsgent", " ");
            // 执行时间
            newEntryDy.set("taskexecutetime", null);
            // 执行方式
            newEntryDy.set("taskexecmanner", " ");
            // 执行人
            newEntryDy.set("taskexecuser", 0);

            // Read back from the entry just filled, giving the rule id as a long for the table
            // lookups.
            long collaRuleId = newEntryDy.getLong("collarule.id");
            // 勾选复核时，默认设置该规则的属性
            newEntryDy.set("ismanualverify", Boolean.FALSE);
            newEntryDy.set("collaruleclass", collaRuleClass);

            DynamicObject collaRuleV = null;
            if (!empty) {
                collaRuleV = crVTable.get(collaRuleClass, collaRuleId);
            }
            // A version is attached here only when the arrangement entry asks for manual verify
            // and the table holds its class and rule id; otherwise ismanualverify stays false.
            if (!empty && taskArrangeEnt.getBoolean("ismanualverify") && collaRuleV != null) {
                newEntryDy.set("collarulev", collaRuleV);
                newEntryDy.set("ismanualverify", Boolean.TRUE);
            }

            // Without a version table the versions are queried after the loop by rule id.
            Set<Long> collaRuleIds = waitQueryCrIdMap.computeIfAbsent(collaRuleClass, item -> new HashSet<>(16));
            // Ids are collected for every added entry but are used only in the empty-table branch
            // below.
            collaRuleIds.add(collaRuleId);
            taskCenterEnts.add(newEntryDy);
        }

        // 协作规则版本为空时，查询
        if (empty) {
            // In this branch every entry with a class and a nonzero rule id gets a version,
            // whatever its ismanualverify value.
            queryAndSetPayRollActv(taskCenterEnts, waitQueryCrIdMap);
        }

        // 执行次数
        taskCenter.set("taskexecutenum", 0);
    }

    /**
     * Fetches all gathered class and id pairs in one call and stores each match under collarulev.
     * A pair missing from the result stores null, and an empty result leaves every entry
     * untouched.
     */
    private void queryAndSetPayRollActv(DynamicObjectCollection taskCenterEnts,
            Map<String, Set<Long>> waitQueryActgIds) {

        Table<String, Long, DynamicObject> crTable =
                HPDICloudCollaHelper.getInstance().queryMultiClassObject(waitQueryActgIds);
        if (crTable.isEmpty()) {
            return;
        }

        for (DynamicObject taskCenterEnt : taskCenterEnts) {
            // 协作规则
            long collaRuleId = taskCenterEnt.getLong("collarule.id");
            // 协作规则类型
            String crClass = taskCenterEnt.getString("collaruleclass");
            // A blank class or a zero id cannot match a queried cell, so those entries are left as
            // they are.
            if (SWCStringUtils.isEmpty(crClass) || collaRuleId == 0) {
                continue;
            }
            taskCenterEnt.set("collarulev", crTable.get(crClass, collaRuleId));

        }
    }

    // 根据协作规则所属应用拆分任务
    public List<DynamicObject> splitTaskByApp(DynamicObject currentTaskObject, Set<String> appNumberSet,
            Set<String> blackAppNumberSet) {
        // 查询协作规则
        if (currentTaskObject == null) {
            return Collections.emptyList();
        }
        // A missing or empty entry collection yields an empty list without any query.
        DynamicObjectCollection entryEntity = currentTaskObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        Map<String, Set<Long>> param = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            String crClass = dynamicObject.getString("collaruleclass");
            long crId = dynamicObject.getLong("collarule.id");
            // Applies the same filter as the version gathering: only entries with a class and a
            // nonzero rule id are queried.
            if (!SWCStringUtils.isEmpty(crClass) && crId != 0) {
                Set<Long> tempIds = param.computeIfAbsent(crClass, item -> new HashSet<>(16));
                tempIds.add(crId);
            }
        }
        Table<String, Long, DynamicObject> crObjectTable =
                HPDICloudCollaHelper.getInstance().queryMultiClassObject(param);
        Map<String, DynamicObject> taskMap = new HashMap<>(16);

        // 新建任务，并添加协作计划
        String ctClass = currentTaskObject.getDynamicObjectType().getName();
        SWCDataServiceHelper ctHelper = new SWCDataServiceHelper(ctClass);
        for (DynamicObject entry : entryEntity) {
            String crClass = entry.getString("collaruleclass");
            long crId = entry.getLong("collarule.id");
            // Entries whose rule is not in the query result are dropped from every resulting task.
            DynamicObject cr = crObjectTable.get(crClass, crId);
            if (cr == null) {
                continue;
            }
            String bizAppNumber = cr.getString("payrollactgtpl.bizapp.number");
            // An entry passes when the allow set is empty or contains its app, and the block set
            // does not contain it. With allow {A} and block {B}, app A is kept while B and C are
            // dropped.
            if (!CollectionUtils.isEmpty(appNumberSet) && !appNumberSet.contains(bizAppNumber)
                || blackAppNumberSet.contains(bizAppNumber)) {
                continue;
            }
            DynamicObject bizApp = cr.getDynamicObject("payrollactgtpl.bizapp");
            int arrangeSeq = entry.getInt("seq");
            // The first entry of an app creates a copy of the whole task and adds that entry to
            // it. Later entries of the same app are appended to that copy in their original order.
            taskMap.compute(bizAppNumber, (key, oldValue) -> {
                if (oldValue == null) {
                    // 新建任务
                    DynamicObject newObject = ctHelper.generateEmptyDynamicObject(ctClass);
                    HRDynamicObjectUtils.copy(currentTaskObject, newObject);
                    // 任务执行批次取该应用首条分录的序号
                    newObject.set("arrangeseq", arrangeSeq);
                    setBizApp(newObject, bizApp);
                    DynamicObjectCollection tempEntryEntity = newObject.getDynamicObjectCollection("entryentity");
                    // Clearing removes the entries copied from the source, so each copy holds only
                    // its own app's entries.
                    tempEntryEntity.clear();
                    tempEntryEntity.add(entry);
                    return newObject;
                } else {
                    DynamicObjectCollection tempEntryEntity = oldValue.getDynamicObjectCollection("entryentity");
                    tempEntryEntity.add(entry);
                    return oldValue;
                }
            });
        }
        if (CollectionUtils.isEmpty(taskMap)) {
            return Collections.emptyList();
        }
        // One task per app that kept at least one entry. HashMap iteration means the tasks come
        // back in no app or seq order.
        return new ArrayList<>(taskMap.values());
    }

    /**
     * Appends the app to the collaapp collection and replaces the copied name with the {0}任务（{1}）
     * pattern, filled with the message record name and the app name.
     */
    private void setBizApp(DynamicObject object, DynamicObject bizApp) {
        DynamicObjectCollection collaApp = object.getDynamicObjectCollection("collaapp");
        DynamicObjectType dynamicObjectType = collaApp.getDynamicObjectType();
        DynamicObject subObject = new DynamicObject(dynamicObjectType);
        subObject.set("fbasedataid", bizApp);
        collaApp.add(subObject);
        object.set("name", ResManager.loadKDString("{0}任务（{1}）", "CommonCollaTaskServiceImpl_1",
            "swc-hpdi-business", object.getString("orgmsgrecvcenter.name"), bizApp.getString("name")));
    }
}

/*
 * Loads task-center records for cloud-collaboration message-receive ids, saves task records,
 * flattens task-center records into plain maps for a remote call, and builds sort keys for
 * records. Each instance holds one ORM helper, fixed at construction, which the query methods use.
 * queryAllTaskCenterByMsgId instead creates its own helper for the entity it is given.
 * batchSaveTask and saveTask are static: they group records by entity type and run the platform
 * "save" operation once per group. convertTaskCenterToMap is the per-record step of
 * queryAllTaskCenterByMsgId.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务中心数据访问工具类
 */
public class TaskCenterDataHelper {

    /**
     * Used only to log the exception when a batch save fails, at info level.
     */
    private static final Log LOGGER = LogFactory.getLog(TaskCenterDataHelper.class);

    /**
     * 查询属性
     */
    private static final String SELECT_PROPERTIES = "id,org,name,number,flowtype,orgmsgrecvcenter,executeseq,createtime," +
            "taskcreatemanner,taskexecutestatus,taskexecutedate," +
            "entryentity,entryentity.collaruleclass,entryentity.collarule,entryentity.taskexecutestatusent";

    /**
     * 实体ORM
     */
    private SWCDataServiceHelper taskCenterOrm;

    /**
     * Binds the ORM to the entity code returned by getCurrentCollaTaskNumber, so later queries on
     * this instance read that entity.
     */
    public TaskCenterDataHelper() {
        taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber());
    }

    /**
     * A null or empty entityCode falls back to the same default entity as the no-argument
     * constructor; otherwise queries target entityCode.
     */
    public TaskCenterDataHelper(String entityCode) {
        if (StringUtil.isEmptyString(entityCode)) {
            taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber());
        } else {
            taskCenterOrm = new SWCDataServiceHelper(entityCode);
        }
    }

    /**
     * @description 根据云协作消息ID-外部人员引用版本 查询任务中心实体数据
     * @param: [msgReceiveId]
     * @return: kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] getTaskCenterByMsgReceiveId(Long msgReceiveId) {
        // A null or zero id returns null, not an empty array, so callers must check for null
        // before iterating.
        if (msgReceiveId == null || msgReceiveId == 0) {
            return null;
        }
        // 根据云协作消息接收ID查询
        QFilter qFilter = new QFilter("orgmsgrecvcenter", "=", msgReceiveId);
        // 数据要有效
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // Only rows with enable "1" are returned, in ascending executeseq, so lower sequence
        // numbers come first.
        return taskCenterOrm.query(SELECT_PROPERTIES,
                new QFilter[]{qFilter, enableFilter},
                // 优先级为正序
                "executeseq asc"
        );
    }

    /**
     * @description 根据云协作消息ID-外部人员引用版本 查询任务中心实体数据
     */
    public DynamicObject[] getTaskCenterByMsgReceiveIds(List<Long> msgReceiveIds) {
        return getTaskCenterByMsgReceiveIds(SELECT_PROPERTIES, msgReceiveIds);
    }

    /**
     * @description 根据云协作消息ID-外部人员引用版本 查询任务中心实体数据
     */
    public DynamicObject[] getTaskCenterByMsgReceiveIds(String queryProperty, List<Long> msgReceiveIds) {
        // A null or empty id list returns null rather than an empty array.
        if (msgReceiveIds == null || msgReceiveIds.size() == 0) {
            return null;
        }
        // 根据云协作消息接收ID查询
        QFilter idFilter = new QFilter("orgmsgrecvcenter", "in", msgReceiveIds);
        // 数据要有效
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Ordering by the message-receive id keeps the rows of one message next to each other; the
        // order within one message is not set by this query.
        return taskCenterOrm.query(queryProperty,
                new QFilter[]{idFilter, enableFilter},
                "orgmsgrecvcenter.id asc"
        );
    }

    /**
     * 保存任务
     *
     * @param tasks 任务集合
     */
    private static CollaResultEntity<List<DynamicObject>> saveTask(List<DynamicObject> tasks) {
        // Each of the three operation variables is passed the string "true"; the save runs with
        // these options.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.toString(true));
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        operateOption.setVariableValue("strictvalidation", Boolean.toString(true));
        // Runs one "save" operation over the whole group as an array; on success the same list is
        // handed back as the payload.
        OperationResult saveResult = new OperationServiceImpl().localInvokeOperation("save", tasks.toArray(new DynamicObject[0]), operateOption);
        if (saveResult.isSuccess()) {
            return new CollaResultEntity<List<DynamicObject>>().success(tasks);
        } else {
            // 消息
            List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
            // A failed save that reports no error or validation info yields a failure with a null
            // message.
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                return new CollaResultEntity<List<DynamicObject>>().fail(null);
            }
            // Joins the string form of each info with the platform line separator and no leading
            // separator; infos A and B give "A", separator, "B".
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                if (msg.length() == 0) {
                    msg.append(iOperateInfo);
                } else {
                    msg.append(System.lineSeparator()).append(iOperateInfo);
                }
            }
            return new CollaResultEntity<List<DynamicObject>>().fail(msg.toString());
        }
    }


    /**
     * 批量保存任务
     *
     * @param tasks 任务列表
     */
    public static CollaResultEntity<String> batchSaveTask(List<DynamicObject> tasks) {
        // A null or empty list counts as success with a null payload, and nothing is saved.
        if (CollectionUtils.isEmpty(tasks)) {
            return new CollaResultEntity<String>().success(null);
        }
        // 按照类型分组
        Map<String, List<DynamicObject>> insertMap = new HashMap<>(16);
        // Groups by entity type name so that each save call holds records of one entity; records
        // of types X, Y, X give two save calls, one with two records.
        for (DynamicObject task : tasks) {
            String type = task.getDynamicObjectType().getName();
            List<DynamicObject> tempList = insertMap.computeIfAbsent(type, item -> new ArrayList<>(10));
            tempList.add(task);
        }
        if (CollectionUtils.isEmpty(insertMap)) {
            return new CollaResultEntity<String>().success(null);
        }
        // 批量保存
        try {
            // Groups are saved one at a time. A failed group throws, which ends the forEach, so
            // groups after it are not saved. Its joined message then reaches the caller through
            // the catch below.
            insertMap.forEach((type, dataList) -> {
                CollaResultEntity<List<DynamicObject>> saveResult = saveTask(dataList);
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(saveResult.getMsg());
                }
            });
        } catch (Exception ex) {
            // Save failures and any other exception are logged together with the exception, and
            // the exception message is returned as a failure.
            LOGGER.info("[colla] save colla task error.", ex);
            return new CollaResultEntity<String>().fail(ex.getMessage());
        }
        return new CollaResultEntity<String>().success(null);
    }

    /**
     * 将任务中心数据结果转换成Map
     *
     * @param taskCenter 任务中心
     */
    private Map<String, Object> convertTaskCenterToMap(DynamicObject taskCenter) {
        // A null record yields an immutable empty map, which queryAllTaskCenterByMsgId skips.
        if (taskCenter == null) {
            return Collections.emptyMap();
        }
        // The entity type name is stored as taskCenterClass so that the receiver knows which
        // task-center entity the ids belong to.
        String typeName = taskCenter.getDynamicObjectType().getName();
        Map<String, Object> result = new HashMap<>(16);
        // 员工流程类型
        result.put("flowType", taskCenter.getString("flowtype"));
        // 任职id
        result.put("cmpEmpId", taskCenter.getLong("cmpemp.id"));
        // 人员工作经历id
        result.put("depEmpId", taskCenter.getLong("depemp.id"));
        // 外部人员
        result.put("employeeId", taskCenter.getLong("employee.id"));
        // 云协作消息接收id
        result.put("msgSubId", taskCenter.getLong("orgmsgrecvcenter.id"));
        // 人员
        result.put("personId", taskCenter.getLong("person.id"));
        //实体
        result.put("taskCenterClass", typeName);
        // 任务中心主键id
        result.put("taskCenterId", taskCenter.getLong("id"));
        // 岗位角色Id
        result.put("dutyWorkRoleId", taskCenter.getLong("dutyworkrole.id"));
        // 组织团队ID
        result.put("orgTeamId", taskCenter.getLong("orgteam.id"));
        // 人员类型
        result.put("collaApp", taskCenter.getDynamicObjectCollection("collaapp").stream().map(dy -> dy.getString("fbasedataid.number")).collect(Collectors.toSet()));
        // 是否是主任职
        result.put("isPrimary", taskCenter.getBoolean("depemp.isprimary"));

        // When there are no entry rows, the map has no entryEntity key at all, not an empty list.
        DynamicObjectCollection entry = taskCenter.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entry)) {
            return result;
        }
        // The cast is needed because result holds Object values; computeIfAbsent puts a fresh list
        // under entryEntity, and each entry row is appended to it.
        List<Map<String, Object>> entryEntity = (List<Map<String, Object>>) result.computeIfAbsent("entryEntity", item -> new ArrayList<>(10));
        for (DynamicObject dynamicObject : entry) {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("executeStatus", dynamicObject.getString("taskexecutestatusent"));
            tempMap.put("isManualVerify", dynamicObject.getBoolean("ismanualverify"));
            tempMap.put("payRollActGrpId", dynamicObject.getLong("collarule.id"));
            tempMap.put("payRollActGrpClass", dynamicObject.getString("collaruleclass"));
            tempMap.put("payRollActGrpVid", dynamicObject.getLong("collarulev.id"));
            tempMap.put("centerEntId", dynamicObject.getLong("id"));
            tempMap.put("result", dynamicObject.getString("result"));
            entryEntity.add(tempMap);
        }

        return result;
    }

    /**
     * 根据任务中心消息ID查询任务中心
     *
     * @param tcClass     任务中心类实体
     * @param msgCenterId 云协作消息ID
     */
    public Map<String, List<Map<String, Object>>> queryAllTaskCenterByMsgId(String tcClass, long msgCenterId) {
        // Uses a new helper for tcClass, not the instance's own ORM, so the instance may be bound
        // to any entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(tcClass);
        // Selects the fields that convertTaskCenterToMap reads; no sort order is given, so list
        // order within a flow type is not fixed.
        DynamicObject[] taskCenters = helper.query("id,employee,person,depemp,cmpemp,flowtype," +
                        "orgmsgrecvcenter," +
                        "collaruleclass,collarule,collarulev,taskexecutestatusent,ismanualverify," +
                        "result," +
                        // 岗位角色Id
                        "dutyworkrole," +
                        // 组织团队Id
                        "orgteam," +
                        // 人员类型
                        "collaapp",
                new QFilter[]{
                        new QFilter("orgmsgrecvcenter.id", "=", msgCenterId),
                        new QFilter("enable", "=", "1")
                });
        // No matching enabled records gives an immutable empty map.
        if (taskCenters == null || taskCenters.length < 1) {
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskCenters) {
            String flowType = dynamicObject.getString("flowtype");
            // Records with a null or empty flowtype are grouped under "0".
            if (SWCStringUtils.isEmpty(flowType)) {
                flowType = "0";
            }
            List<Map<String, Object>> tempList = result.computeIfAbsent(flowType, item -> new ArrayList<>(10));
            Map<String, Object> tempMap = convertTaskCenterToMap(dynamicObject);
            // convertTaskCenterToMap returns an empty map only for a null record, so each queried
            // record adds one map to its flow-type list.
            if (!CollectionUtils.isEmpty(tempMap)) {
                tempList.add(tempMap);
            }
        }

        return result;
    }


    /**
     * 根据任务中心类生成key
     *
     * @param dataEntity 任务中心类
     */
    public String generateKey(DynamicObject dataEntity) {
        Long msgId = dataEntity.getLong("orgmsgrecvcenter.id");
        String flowType = dataEntity.getString("flowtype");
        int flowTypeInt = 0;
        // Flow types are inverted so "2" sorts before "1" and "1" before "0"; any other value maps
        // to 0 and sorts first, an empty flowtype too.
        switch (flowType == null ? "" : flowType) {
            case "2":
                flowTypeInt = 1;
                break;
            case "1":
                flowTypeInt = 2;
                break;
            case "0":
                flowTypeInt = 3;
                break;
            default:
                break;
        }
        int msgIndex = dataEntity.getInt("executeseq");
        int arrangeIndex = dataEntity.getInt("arrangeseq");
        // Pads each number to four digits so that keys compare as text in numeric order while
        // values stay between 0 and 9999. msgId 100, flowtype "1", executeseq 3 and arrangeseq 12
        // give "100#0002#0003#0012".
        return String.format("%s#%04d#%04d#%04d", msgId, flowTypeInt, msgIndex, arrangeIndex);
    }

}

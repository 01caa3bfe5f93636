/*
 * Runs a single task-center record on a shared thread pool and reports a success or failure result
 * through a Future. executeTask captures the caller's RequestContext, and the callable restores it
 * on the worker before doing anything else. The callable checks that the record still references a
 * task rule, then builds a parameter map from subscription settings, API data, change-record
 * details, verify-bill data and the sibling task centers of the same message. It records status
 * "D" when no entries remain to run, or "C" plus an execution date before the remote execution
 * call, and "E" with the message on any exception. Saving with status D, E or F also starts tasks
 * in other flows.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * 任务中心异步执行工具类
 */
public class TaskCenterExecuteAsyncHelper {

    private static final Log LOGGER = LogFactory.getLog(TaskCenterExecuteAsyncHelper.class);
    /**
     * 外部人员API id
     */
    public static final Long PERSON_API_ID = 1355771386509054976L;
    /**
     * 人员身份API id
     */
    public static final Long EMPLOYEE_API_ID = 1355777059179385856L;
    /**
     * 任职API id
     */
    public static final Long CMPEMP_API_ID = 1355822002220487680L;
    /**
     * 人员工作经历API id
     */
    public static final Long DEPEMP_API_ID = 1355810811012109312L;

    /**
     * 单例模式
     */
    private static class Load {
        /**
         * Holder-class idiom: the instance is created when getInstance first touches Load, and JVM
         * class initialization creates it once.
         */
        private static TaskCenterExecuteAsyncHelper INSTANCE =
                new TaskCenterExecuteAsyncHelper();
    }

    public static final TaskCenterExecuteAsyncHelper getInstance() {
        return Load.INSTANCE;
    }


    /**
     * 任务执行前的校验
     *
     * @param taskCenterDyobj 任务中心实体
     * @param taskRuleDyobj   任务规则实体
     */
    private boolean validatePreExecuteTask(DynamicObject taskCenterDyobj, DynamicObject taskRuleDyobj) {
        // Never returns false: a missing task rule throws a KDBizException, which call turns into
        // status "E" and a failed result.
        String errorMsg = "";
        // 是否有任务规则数据
        if (null == taskRuleDyobj) {
            errorMsg = ResManager.loadKDString("协作任务编排已删除。",
                    "TaskCenterExecuteAsyncHelper_0",
                    "swc-hpdi-business", new Object[]{});
            throw new KDBizException(errorMsg);
        }
        return true;
    }

    /**
     * 异步执行任务
     *
     * @param taskCenter 任务
     */
    public Future<CollaResultEntity<String>> executeTask(DynamicObject taskCenter, CoreHRMessageContentEntity msgEntity, String taskExecManner) {
        // RequestContext.get() runs on the calling thread, so the worker receives the caller's
        // context; the result is read through the returned Future.
        return SWCThreadPoolFactory.getTaskCenterExecuteThreadPool().submit(new TaskCenterExecuteCallable(RequestContext.get(), taskCenter, msgEntity, taskExecManner));
    }

    /**
     * 任务中心异步执行
     */
    private class TaskCenterExecuteCallable implements Callable<CollaResultEntity<String>> {

        /**
         * All fields are fixed at construction. taskCenter is the caller's object and is modified
         * in place by saveTaskCenter.
         */
        private RequestContext context;
        private DynamicObject taskCenter;
        private CoreHRMessageContentEntity msgEntity;
        private String taskExecManner;

        public TaskCenterExecuteCallable(RequestContext context, DynamicObject taskCenter, CoreHRMessageContentEntity msgEntity, String taskExecManner) {
            this.context = context;
            this.taskCenter = taskCenter;
            this.msgEntity = msgEntity;
            this.taskExecManner = taskExecManner;
        }

        @Override
        public CollaResultEntity<String> call() {
            // Must come first so that every query, save and remote call in the worker runs under
            // the caller's context.
            RequestContext.copyAndSet(this.context);
            try {
                DynamicObject taskRule = taskCenter.getDynamicObject("taskrule");

                // 前置校验
                validatePreExecuteTask(taskCenter, taskRule);
                // 获取HR订阅参数Map
                Map<String, Object> paramMap = getRequestParamMap(taskCenter.getString("orgmsgrecvcenter.msgsubno"));
                // 如果没有可以执行的规则
                if (CollectionUtils.isEmpty((List<Map<String, Object>>) paramMap.get("taskCenterEntryData"))) {
                    // No entries other than those with status "D" means nothing to run: the record
                    // is saved as "D", which also starts tasks in other flows, and the result is
                    // success.
                    saveTaskCenter("D", null);
                    return new CollaResultEntity<String>().success("");
                } else {
                    // 更新任务中心执行时间
                    taskCenter.set("taskexecutedate", new Date());
                    // The execution date and status "C" are saved before the remote call, so the
                    // record shows as running while the call is in progress.
                    saveTaskCenter("C", null);
                }
                LOGGER.info("[colla] before call rpc service: IHSASService.executeCloudCollaTask");
                // 远程调用
                Map<Long, Map<String, Object>> result = HPDICloudCollaHelper.getInstance().executeCloudCollaTask(paramMap);
                // An empty or null remote result is a failure with an empty message; the record
                // keeps status "C" here.
                if (result == null || result.isEmpty()) {
                    return new CollaResultEntity<String>().fail("");
                }
                // Collects the success flag of each returned entry, with a missing flag counted as
                // false. {1:{success:true}, 2:{}} gives {true, false}, so the task fails.
                Set<Boolean> resultSet = new HashSet<>(16);
                result.forEach((item, entryResult) -> {
                    Object success = entryResult.get("success");
                    if (success != null) {
                        resultSet.add((Boolean) success);
                    } else {
                        resultSet.add(Boolean.FALSE);
                    }
                });
                if (resultSet.contains(Boolean.FALSE)) {
                    return new CollaResultEntity<String>().fail("");
                }
            } catch (Exception ex) {
                // Any exception, including the missing-rule check, saves status "E" with the
                // exception message. If that save itself throws, the exception leaves call and
                // surfaces from Future.get.
                LOGGER.info("[colla]:hpdi execute task error", ex);
                // 保存报错信息
                saveTaskCenter("E", ex.getMessage());
                return new CollaResultEntity<String>().fail(ex.getMessage());
            }
            return new CollaResultEntity<String>().success("");
        }

        /**
         * 保存任务中心
         *
         * @param status   任务状态
         * @param errorMsg 错误消息
         */
        private void saveTaskCenter(String status, String errorMsg) {
            // The helper is built from the record's own entity type, because task centers can
            // belong to different entities.
            SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(taskCenter.getDataEntityType().getName());
            taskCenter.set("taskexecutestatus", status);
            // errorMsg is null for statuses "C" and "D", which clears any message left from an
            // earlier run.
            taskCenter.set("executefailmsg", errorMsg);
            DynamicObjectCollection taskCenterEntry = taskCenter.getDynamicObjectCollection("entryentity");
            // 非手动核对且未删除的分录，规则版本更新为规则的源版本
            for (DynamicObject dynamicObject : taskCenterEntry) {
                String executeStatus = dynamicObject.getString("taskexecutestatusent");
                boolean isManualVerify = dynamicObject.getBoolean("ismanualverify");
                // Entries that are neither manual-verify nor "D" (in any case) get collarulev set
                // to the rule's sourcevid before the save.
                if (!isManualVerify && !"D".equalsIgnoreCase(executeStatus)) {
                    dynamicObject.set("collarulev", dynamicObject.getLong("collarule.sourcevid"));
                }
            }
            // Saves header and entries in one call, so the status and the entry version changes
            // are stored together.
            taskCenterOrm.saveOne(taskCenter);
            // 任务状态为D、E、F时，执行其他流程中的任务
            if (ImmutableSet.of("D", "E", "F").contains(status.toUpperCase(Locale.ROOT))) {
                HPDICollaMsgServiceHelper.getInstance().executeOtherFlowInTasks(new DynamicObject[]{taskCenter});
            }
        }

        /**
         * 通过订阅编号获取云协作订阅参数
         */
        private Map<String, Object> getRequestParamMap(String msgSubNo) {
            // 1、获取订阅参数
            Map<String, Object> paramMapByMsgSubNo = SubApiSettingHelper.getInstance().getParamMapByMsgSubNo(msgSubNo);
            // Each later step reads msgEntity or paramMapByMsgSubNo, so the subscription
            // parameters must be loaded first.
            HPDICollaMsgServiceHelper collaMsgServiceHelper = HPDICollaMsgServiceHelper.getInstance();
            // 2、获取抓取上下文
            Map<String, List<Map<String, Object>>> apiResultData =
                    collaMsgServiceHelper.getSubMsgApiData(msgSubNo, msgEntity, paramMapByMsgSubNo);

            // 2.1 获取入离调转申请单详细数据
            Map<String, List<Map<String, Object>>> recordDetails = collaMsgServiceHelper.queryHrpfChgRecordDetail(msgEntity.getRecordId());
            // 3、获取key为apiId， value为api编号的Map
            Map<Long, String> apiIdNumberMap = (Map<Long, String>) paramMapByMsgSubNo.get("apiIdNumberMap");
            // 4、处理结果数据
            Map<String, Object> convertedApiResultData =
                    collaMsgServiceHelper.apiResultProcessing(
                            collaMsgServiceHelper.convertResultData(apiResultData, paramMapByMsgSubNo),
                            msgEntity, apiIdNumberMap
                    );

            // 5、获取核对单据数据
            Map<String, Object> verifyBillData = CollaMsgVerifyBillHelper.getInstance()
                    .getAllVerifyBillDataForTaskExecute(taskCenter.getLong("sumverifybillid"));

            // 6、组装提交数据
            // 提交数据
            Map<String, Object> paramMap = new HashMap<>(16);
            // Assembles the request: record identity and organization, raw and converted API data,
            // the business key, entry data, the message fields and the sibling task centers.
            long tcId = taskCenter.getLong("id");
            String tcClass = taskCenter.getDataEntityType().getName();
            paramMap.put("taskCenterId", tcId);
            paramMap.put("taskCenterClass", tcClass);
            paramMap.put("orgId", taskCenter.getLong("org.id"));
            paramMap.put("orgNumber", taskCenter.getString("org.number"));
            paramMap.put("apiResult", apiResultData);
            paramMap.put("apiIdNumberMap", apiIdNumberMap);
            paramMap.put("key", getKey(apiResultData, apiIdNumberMap));
            paramMap.put("convertedApiResult", convertedApiResultData);
            // Only entries whose status is not exactly "D" are sent; an empty list here makes call
            // stop with status "D".
            paramMap.put("taskCenterEntryData", getTaskCenterEntryDatas());
            paramMap.put("taskExecManner", taskExecManner);
            paramMap.put("isInbound", msgEntity.getInbound());
            paramMap.put("flowType", msgEntity.getFlowType());
            paramMap.put("effectTime", msgEntity.getEffectTime());
            paramMap.put("verifyBillData", verifyBillData);
            paramMap.put("msgEntity", msgEntity.toMap());
            long msgCenterId = taskCenter.getLong("orgmsgrecvcenter.id");
            paramMap.put("orgMsgRecvCenterId", msgCenterId);
            // Every enabled task center of the same message, grouped by flow type, goes into the
            // request next to this record.
            paramMap.put("batchTaskCenterData", new TaskCenterDataHelper(tcClass).queryAllTaskCenterByMsgId(tcClass, msgCenterId));
            paramMap.put("recordDetails", recordDetails);
            return paramMap;
        }

        /**
         * 获取手动核对审核的Map
         *
         * @param taskRule 任务规则
         */
        private Map<Long, Integer> getManualVerifyIds(DynamicObject taskRule) {
            // Maps the id of each rule entry's payrollactg to 1 when ismanualverify is set and to
            // 0 otherwise; on a duplicate id the first entry wins. A null rule or an empty entry
            // list gives an immutable empty map.
            if (taskRule == null) {
                return Collections.emptyMap();
            }
            DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                return Collections.emptyMap();
            }
            // key 为算法ID, value为是否开启手动确认
            return entryEntity.stream()
                    .collect(Collectors.toMap(
                            item -> item.getLong("payrollactg.id"),
                            item -> item.getBoolean("ismanualverify") ? 1 : 0,
                            (first, second) -> first
                    ));
        }


        /**
         * 获取key值
         */
        private String getKey(Map<String, List<Map<String, Object>>> apiResultData, Map<Long, String> apiIdNumberMap) {
            // Without API data or an id-to-number map there is no key, and null is returned.
            if (CollectionUtils.isEmpty(apiResultData) || CollectionUtils.isEmpty(apiIdNumberMap)) {
                return null;
            }
            // Looks up the API number for the person API id, defaulting to ""; that number selects
            // the result rows, and an empty list is the default when none exist.
            List<Map<String, Object>> person = MapUtils.getObject(apiResultData,
                    MapUtils.getObject(apiIdNumberMap, PERSON_API_ID, ""),
                    Collections.emptyList()
            );
            if (!CollectionUtils.isEmpty(person)) {
                Map<String, Object> firstPerson = person.get(0);
                Long personIndexId = MapUtils.getLong(firstPerson, "personindexid");
                // A personindexid that is null or 0 falls back to the first row's boid.
                // {personindexid:0, boid:55} gives "55", {personindexid:7} gives "7".
                if (personIndexId == null || personIndexId == 0L) {
                    return String.valueOf(person.get(0).get("boid"));
                }
                return String.valueOf(personIndexId);
            }
            // Without person rows, the first employee row's boid is used, then the first cmpemp
            // row's, then the first depemp row's; if all are empty the key is null.
            List<Map<String, Object>> employee = MapUtils.getObject(apiResultData,
                    MapUtils.getObject(apiIdNumberMap, EMPLOYEE_API_ID, ""),
                    Collections.emptyList()
            );
            if (!CollectionUtils.isEmpty(employee)) {
                return String.valueOf(employee.get(0).get("boid"));
            }
            List<Map<String, Object>> cmpemp = MapUtils.getObject(apiResultData,
                    MapUtils.getObject(apiIdNumberMap, CMPEMP_API_ID, ""),
                    Collections.emptyList()
            );
            if (!CollectionUtils.isEmpty(cmpemp)) {
                return String.valueOf(cmpemp.get(0).get("boid"));
            }
            List<Map<String, Object>> depemp = MapUtils.getObject(apiResultData,
                    MapUtils.getObject(apiIdNumberMap, DEPEMP_API_ID, ""),
                    Collections.emptyList()
            );
            return CollectionUtils.isEmpty(depemp) ? null : String.valueOf(depemp.get(0).get("boid"));
        }

        /**
         * 获取任务中心分录列表
         */
        private List<Map<String, Object>> getTaskCenterEntryDatas() {
            // Drops entries whose status is exactly "D" and turns each remaining entry into a map
            // of six fields, read from the in-memory record.
            return taskCenter.getDynamicObjectCollection("entryentity").stream()
                    .filter(item -> !("D".equals(item.getString("taskexecutestatusent"))))
                    .map(data -> {
                        Map<String, Object> temp = new HashMap<>(16);
                        temp.put("payRollActGrpId", data.getLong("collarule.id"));
                        temp.put("payRollActGrpClass", data.getString("collaruleclass"));
                        temp.put("payRollActGrpVid", data.getLong("collarulev.id"));
                        temp.put("centerEntId", data.getLong("id"));
                        temp.put("stopAfterFail", data.getBoolean("stopexecafterfail"));
                        temp.put("isManualVerify", data.getBoolean("ismanualverify"));
                        return temp;
                    }).collect(Collectors.toList());
        }
    }

}

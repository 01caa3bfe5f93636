/*
 * Receives collaboration messages and prepares the data that collaboration tasks run on.
 * consumerSaveMsg saves each incoming message under a distributed lock, marks exact duplicates as
 * skipped, and hands new messages to asynchronous task creation. splitMsgReceiveLog parses a saved
 * message into CoreHRMessageContentEntity objects. For each entity, getSubMsgApiData calls the
 * APIs configured for the sub-flow number, convertResultData reshapes the results into maps or
 * DynamicObjects, and apiResultProcessing adjusts them with change-record details.
 * getTaskRuleVerifyRangeResult asks the rule engine which collaboration rules apply. After tasks
 * run, executeOtherFlowInTasks picks follow-on tasks and callBackHrmpMsgCenter reports the
 * combined outcome; the only shared state is the static constants and the singleton.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.swc.hpdi.business.msgreceive.ICollaMsgReceiveExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.DataTransformServiceFactory;
import kd.swc.hpdi.business.factory.ReceiveMsgParseServiceFactory;
import kd.swc.hpdi.business.helper.DefaultCollaMsgReceiveExtServiceImpl;
import kd.swc.hpdi.business.service.IApiResultHandler;
import kd.swc.hpdi.business.service.IDataConvertService;
import kd.swc.hpdi.business.service.IReceiveMsgParseService;
import kd.swc.hpdi.business.service.JobLevelApiResultHandler;
import kd.swc.hpdi.business.service.LaborRelRecordApiResultHandler;
import kd.swc.hpdi.business.service.PerEduExpApiResultHandler;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.common.entity.HPDIMsResultEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.VerifyBillConstants;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description HPDI协作消息接收服务协助类
 */
public class HPDICollaMsgServiceHelper {

    /**
     * Shared logger; the "[colla]" prefix in messages groups every log line from this flow.
     */
    private static final Log LOGGER = LogFactory.getLog(HPDICollaMsgServiceHelper.class);
    /**
     * Joins the four identity fields of a message into the lock key built in consumerSaveMsg.
     */
    private static final Character SEPARATOR = '#';
    /**
     * Task execution statuses that filterMustExecuteTask accepts for follow-on execution; a task
     * in any other status is never picked there.
     */
    private static final Set<String> RETRY_STATUS_SET;
    static {
        // The set is built once and wrapped as unmodifiable, so callers can only read it.
        HashSet<String> tempSet = new HashSet<>();
        tempSet.add("B");
        tempSet.add("E");
        tempSet.add("F");
        RETRY_STATUS_SET = Collections.unmodifiableSet(tempSet);
    }

    /**
     * Private so the only instance is the one held by the nested Load class.
     */
    private HPDICollaMsgServiceHelper() {
    }

    /**
     * Load is initialised on first use, and Java class initialisation makes that single instance
     * visible to all threads without extra locking.
     */
    public static HPDICollaMsgServiceHelper getInstance() {
        return HPDICollaMsgServiceHelper.Load.INSTANCE;
    }

    /**
     * Runs in two phases. Under a lock it copies the message, checks for an existing record with
     * the same number, business type, action and app, and saves it. After the lock is released, it
     * starts task creation only for a new message. A failure in the first phase returns a fail
     * result with nothing saved. A failure in the second phase is recorded on the saved message,
     * and the method still returns success.
     */
    public HRMServiceResult consumerSaveMsg(DynamicObject msg) {
        DynamicObject savedMsg = null;
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
        boolean exists = false;
        try {
            // Each reference field may arrive as a loaded DynamicObject or as a raw id. Any other
            // type leaves the id null (or "" for the app), and that value goes into both the key
            // and the filters.
            String number = msg.getString("number");
            Object tempMsgBusinessType = msg.get("msgbusinesstype");
            Long msgBusinessTypeId = null;
            if (tempMsgBusinessType instanceof DynamicObject) {
                msgBusinessTypeId = ((DynamicObject) tempMsgBusinessType).getLong("id");
            } else if (tempMsgBusinessType instanceof Long) {
                msgBusinessTypeId = (Long) tempMsgBusinessType;
            }
            Object tempMsgAction = msg.get("msgaction");
            Long msgAction = null;
            if (tempMsgAction instanceof DynamicObject) {
                msgAction = ((DynamicObject) tempMsgAction).getLong("id");
            } else if (tempMsgAction instanceof Long) {
                msgAction = (Long) tempMsgAction;
            }
            Object tempMsgApp = msg.get("msgapp");
            String msgAppId = "";
            if (tempMsgApp instanceof DynamicObject) {
                msgAppId = ((DynamicObject) tempMsgApp).getString("id");
            } else if (tempMsgApp instanceof String) {
                msgAppId = (String) tempMsgApp;
            }
            // For example, number "M01", business type 5, action 7 and app "abc" give the key
            // "M01#5#7#abc"; a null id is appended as the text "null".
            String key = new StringBuilder(number).append(SEPARATOR).append(msgBusinessTypeId).append(SEPARATOR)
                    .append(msgAction).append(SEPARATOR).append(msgAppId).toString();
            // The lock is per message identity, so concurrent deliveries of the same message run
            // the exists check and the save one after the other, while different messages do not
            // block each other.
            DLock lock = DLock.create("consumerSaveMsg_" + key);
            try {
                // Waits up to 10000 ms. On timeout the lock is force-released and then acquired
                // with a blocking call, so a holder that runs longer than ten seconds can lose
                // exclusive access.
                if (!lock.tryLock(10000L)) {
                    DLock.forceUnlock(new String[] { "consumerSaveMsg_" + key });
                    lock.lock();
                }
                LOGGER.info("[colla]:recieve hrmp message ,msg: {}", SWCJSONUtils.toString(msg));

                // 构建DyObject
                DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
                QFilter numberFilter = new QFilter("number", "=", number);
                QFilter msgBusinessTypeFilter = new QFilter("msgbusinesstype.id", "=", msgBusinessTypeId);
                QFilter msgActionFilter = new QFilter("msgaction.id", "=", msgAction);
                QFilter msgAppFilter = new QFilter("msgapp.id", "=", msgAppId);
                HRDynamicObjectUtils.copy(msg, dyobj);
                // All four filters must match. The check runs before this message is saved, so it
                // only sees earlier copies.
                exists = serviceHelper.isExists(new QFilter[] { numberFilter, msgBusinessTypeFilter, msgActionFilter, msgAppFilter });
                // A duplicate is still stored as its own log record, with status "B" and a
                // description saying that task creation was skipped; a new message gets status
                // "A".
                if (exists) {
                    dyobj.set("msgreceivedate", new Date());
                    dyobj.set("taskcreatestatus", "B");
                    dyobj.set("description", ResManager.loadKDString("已存在完全相同的业务事件日志（“所属应用”、“所属业务类型”、“业务操作”以及“编码”），此业务事件日志的“协作任务创建”步骤已跳过。", "HPDICollaMsgServiceHelper_0", "swc-hpdi-business", new Object[0]));
                } else {
                    dyobj.set("msgreceivedate", new Date());
                    dyobj.set("taskcreatestatus", "A");
                }
                savedMsg = (DynamicObject) serviceHelper.saveOne(dyobj);
                // 重新查询已保存的消息
                savedMsg = serviceHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties("hpdi_msgreceive"), savedMsg.getPkValue());
            } finally {
                // Runs even when the save fails, so a failed message never leaves its key locked;
                // the exception is then turned into the fail result below.
                lock.unlock();
                lock.close();
            }
        } catch (Exception ex) {
            // Any error in key building, locking, saving or reading back ends here. No task is
            // created, and the caller gets the exception message.
            LOGGER.error(ex);
            return HRMServiceResult.fail(ex.getMessage());
        }
        try {
            // 不重复数据，开启异步线程进行协作任务创建          
            if (!exists && invokeAfterSaveReceiveMsgExt(savedMsg)) {
                // A fresh request context is bound to the current thread before task creation is
                // handed off.
                this.createRequestContext();
                TaskCenterCreateAsyncHelper.getInstance().createTaskByMsg(savedMsg);
            }
        } catch (Exception ex) {
            // Status "C" plus an error message cut to 250 characters marks a failed task creation.
            // A message of exactly 250 characters or fewer is stored unchanged.
            savedMsg.set("taskcreatestatus", "C");
            String message = ex.getMessage();
            if (message != null && message.length() > 250) {
                message = message.substring(0, 250);
            }
            savedMsg.set("errormsg", message);
            // This second save is not guarded, so an error here propagates to the caller instead
            // of producing a fail result.
            serviceHelper.saveOne(savedMsg);
        }
        return HRMServiceResult.success();
    }

    /**
     * A null object returns true, which lets consumerSaveMsg go ahead. Otherwise an
     * AfterSaveReceiveMsgEvent carrying the record id goes to the plugin proxy, and the event's
     * result decides whether a task is created.
     */
    public boolean invokeAfterSaveReceiveMsgExt(DynamicObject object) {
        if (object == null) {
            return true;
        }
        AfterSaveReceiveMsgEvent event = new AfterSaveReceiveMsgEvent();
        event.setMsgReceiveId(object.getLong("id"));
        // DefaultCollaMsgReceiveExtServiceImpl is the fallback passed to the proxy; the key string
        // names the extension point for afterSaveReceiveMsg.
        HRPluginProxy<ICollaMsgReceiveExtService> proxy = HRPlugInProxyFactory.create(new DefaultCollaMsgReceiveExtServiceImpl(), 
                ICollaMsgReceiveExtService.class, "kd.sdk.swc.hpdi.business.msgreceive.IHPDICollaMsgReceiveExtService#afterSaveReceiveMsg", null);
        proxy.callReplaceIfPresent((service) -> {
            service.afterSaveReceiveMsg(event);
            return null;
        });
        
        return event.getResult();
    }

    /**
     * Builds a new request context from the one bound to the current thread, which must be
     * non-null. It copies tenant, account, trace id, user agent, client, org and language, sets
     * the user id to the fixed value "1" and a new global session id, and binds it to the thread,
     * replacing the previous binding.
     */
    private void createRequestContext() {
        RequestContext lastRc = RequestContext.get();
        String tenantId = lastRc.getTenantId();
        String accountId = lastRc.getAccountId();
        String userId = "1";
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        String userAgent = lastRc.getUserAgent();
        String client = lastRc.getClient();
        long orgId = lastRc.getOrgId();
        Lang lang = lastRc.getLang();
        RequestContext rc = RequestContext.create(true);
        rc.setUserAgent(userAgent);
        rc.setClient(client);
        rc.setTraceId(traceId);
        rc.setTenantId(tenantId);
        // The tenant code is filled with the tenant id, not with a separate code.
        rc.setTenantCode(tenantId);
        rc.setAccountId(accountId);
        rc.setUserId(userId);
        rc.setOrgId(orgId);
        rc.setLang(lang);
        rc.setGlobalSessionId(SessionIdUtils.newSessionId());
        RequestContextThreadBinder.bind(rc);
    }

    /**
     * Calls IHRCSMsgService.getAPIInfoByMsgSubNo in the hrcs app; the untyped list returned by the
     * service is passed through as is.
     */
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubNo) {
        return (List) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService", "getAPIInfoByMsgSubNo", new Object[] { msgSubNo });
    }

    /**
     * Reads the API settings configured locally for the sub-flow number; getSubMsgApiData uses
     * this source, not the remote one above.
     */
    public List<Map<String, Object>> getSubApiSettingByMsgSubNo(String msgSubNo) {
        return SubApiSettingHelper.getInstance().getSubApiSettingApiInfos(msgSubNo);
    }
    
    /**
     * 回调默认平台消息接收中心
     */
    public void callBackHrmpMsgCenter(DynamicObject taskCenter, String msg) {
        // Overload that computes the status itself. It loads the receive log linked to the task,
        // counts every task of that log, and sends "1" when all tasks have status D, "3" when none
        // do, and "2" otherwise.
        Long msgRecvLogId = taskCenter.getLong("orgmsgrecvcenter.id");
        SWCDataServiceHelper msgRecvCenterOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        // The receive log supplies the message center id and sub-flow number that the callback
        // needs.
        DynamicObject msgRecvCenter = msgRecvCenterOrm.queryOne("id,msgcenterbo,msgbusinesstype,msgsubno", msgRecvLogId);
        long msgCenterId = msgRecvCenter.getLong("msgcenterbo.id");
        String msgSubNo = msgRecvCenter.getString("msgsubno");

        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper("hpdi_taskcenter");
        // 协作任务数据
        DynamicObject[] taskCenters = taskCenterOrm.query("taskexecutestatus", new QFilter[] {
                new QFilter("orgmsgrecvcenter.id", "=", msgRecvLogId)
        });
        // With no tasks no status can be computed, so nothing is sent.
        if (taskCenters == null || taskCenters.length == 0) {
            return;
        }

        // 回调状态,默认部分成功，[1:成功 2：部分成功 3：失败]
        String status = "2";
        int successCount = 0;
        int failureCount = 0;
        // Only status D counts as a success; every other status, including still-pending ones,
        // counts as a failure.
        for (int i = 0; i < taskCenters.length; i++) {
            DynamicObject data = taskCenters[i];
            String tempStatus = data.getString("taskexecutestatus");
            if ("D".equals(tempStatus)) {
                successCount++;
            } else {
                failureCount++;
            }
        }

        // The two counts always add up to length, so exactly one of the three checks sets the
        // final status. For example, 3 tasks with 1 D give success 1 and failure 2, so the status
        // is "2"; 3 D give "1"; 0 D give "3".
        int length = taskCenters.length;
        if (successCount == length) {
            status = "1";
        }
        if (failureCount > 0 && failureCount < length) {
            status = "2";
        }
        if (failureCount == length) {
            status = "3";
        }
        
        callBackHrmpMsgCenter(status, msg, msgCenterId, msgSubNo);
    }
    
    /**
     * 回调默认平台消息接收中心
     */
    public void callBackHrmpMsgCenter(String status,String msg,Long msgCenterId,String msgSubNo) {
        // Returns quietly when the message center id is null or not positive, or the sub-flow
        // number is empty. msg must not be null, because its length is read.
        LOGGER.info("[colla] callBackHrmpMsgCenter msg = {} ,msgCenterId = {},msgSubNo = {}",msg,msgCenterId,msgSubNo);
        if (msgCenterId == null || msgCenterId <= 0) {
            return;
        }
        if (SWCStringUtils.isEmpty(msgSubNo)) {
            return;
        }
        // Long text is cut to its first 255 characters.
        if (msg.length() > 255) {
            msg = msg.substring(0, 255);
        }
        try {
            // The payload sent to updateConsumeMsgInfo has exactly three keys: msgCenterId,
            // msgSubNo and handleStatus.
            Map<String, Object> resultData = new HashMap<>(5);
            resultData.put("msgCenterId", msgCenterId);
            resultData.put("msgSubNo", msgSubNo);
            resultData.put("handleStatus", status);
            LOGGER.info("[colla]: callback hrmp service ,msgCenterId = {},msgSubNo = {}, handleStatus = {}", msgCenterId, msgSubNo,
                    status);
            SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo",
                    new Object[] { resultData });
        } catch (Exception e) {
            // A failed remote update is only logged, so the caller's task processing is never
            // interrupted by the callback.
            LOGGER.error("[colla]: callback hrmp service IHRCSMsgService.updateConsumeMsgInfo error.", e);
        }
    }

    /**
     * Returns a map from API number to that API's result rows. An empty sub-flow number or empty
     * parameter map gives an empty map. APIs whose call returns null or no rows are left out, so a
     * missing key means "no data", not "not called".
     */
    public Map<String, List<Map<String, Object>>> getSubMsgApiData(String msgSubNo, CoreHRMessageContentEntity msgEntity,
            Map<String, Object> paramMapByMsgSubNo) {
        Map<String, List<Map<String, Object>>> apiDataCombo = new ConcurrentHashMap<>(16);
        if (SWCStringUtils.isEmpty(msgSubNo) || CollectionUtils.isEmpty(paramMapByMsgSubNo)) {
            return apiDataCombo;
        }
        List<Map<String, Object>> apiInfos = getInstance().getSubApiSettingByMsgSubNo(msgSubNo);
        // paramMapByMsgSubNo.apiData holds per-API parameter settings keyed by API number.
        Map<String, Object> apiDatas =
                (Map<String, Object>) paramMapByMsgSubNo.getOrDefault("apiData", Collections.emptyMap());
        if (null != apiInfos) {
            // 获取子流程api数据
            apiInfos.stream()
            .forEach(apiInfo -> {
                LOGGER.info("[colla]: begin to request Api {}, msgEntity = {}", apiInfo.get("number"), msgEntity);
                // 根据参数获取接口信息
                // 调用子流配置的接口
                Map<String, Object> paramDatas = (Map<String, Object>) apiDatas.get((String) apiInfo.get("number"));
                List<Map<String, Object>> resultMapList = getInstance().executeApiByApiInfo(msgEntity, apiInfo, paramDatas);
                if (null == resultMapList || resultMapList.isEmpty()) {
                    return;
                }
                // String.valueOf turns a missing number into the key "null" rather than failing,
                // which ConcurrentHashMap would otherwise reject as a null key.
                String apiNumber = String.valueOf(apiInfo.get("number"));
                LOGGER.info("[colla]:get api data success, apiNumber = {}", apiNumber);
                apiDataCombo.put(apiNumber, resultMapList);
            });
        }
        return apiDataCombo;
    }
    
    /**
     * Returns null when paramDatas is empty. API type "1" goes through the common person query;
     * every other type is called with positional arguments built by getParams from the apiInfo
     * inputparam setting and the inputParam values. Any exception from building or calling is
     * wrapped in a KDBizException whose text joins service, method and cause message.
     */
    public List<Map<String, Object>> executeApiByApiInfo(CoreHRMessageContentEntity msgEntity,Map<String, Object> apiInfo,Map<String, Object> paramDatas) {
        if (CollectionUtils.isEmpty(paramDatas)) {
            return null;
        }
        String apiType = (String) apiInfo.get("apitype");
        // inputParam maps each parameter key to its source settings, such as fieldSource;
        // getParamObject reads it.
        Map<String, Object> inputParam = (Map<String, Object>) paramDatas.get("inputParam");
        if ("1".equals(apiType)) {
            return getCommonPersonAPIData(apiInfo, msgEntity, paramDatas);
        }
        try {
            Object[] params = getParams(apiInfo, msgEntity, inputParam);
            LOGGER.info("[colla] invokeBizService,params={}", SWCJSONUtils.toString(params));
            Object result = getInvokedBizService(apiInfo, params);
            // The raw service result is passed through HPDIMsResultEntity to get the list of row
            // maps.
            return HPDIMsResultEntity.build(result).getResultEntity();
        } catch (Exception e) {
            LOGGER.info("[colla] request api:{}.{} error.", apiInfo.get("service"), apiInfo.get("method"), e);
            throw new KDBizException(e, new ErrorCode("", apiInfo.get("service") + ((String) apiInfo.get("method")) + e.getMessage()), new Object[0]);
        }
    }

    /**
     * An empty isvid falls back to the built-in default ISV id. Cloud and app ids are lower-cased.
     * A default-ISV call goes through SWCMServiceUtils.invokeBizService; any other ISV is
     * dispatched by DispatchServiceHelper under "isv.cloud.app", so isvid "abc", bizcloud "SWC",
     * bizapp "HSAS" give "abc.swc.hsas" with app "hsas".
     */
    private Object getInvokedBizService(Map<String, Object> apiInfo, Object[] params) {
        String isvId = (String) apiInfo.get("isvid");
        if (SWCStringUtils.isEmpty(isvId)) {
            isvId = "kingdee";
        }
        // String.valueOf turns a missing setting into the text "null" rather than throwing.
        String cloudId = String.valueOf(apiInfo.get("bizcloud")).toLowerCase();
        String appId = String.valueOf(apiInfo.get("bizapp")).toLowerCase();
        String serviceName = String.valueOf(apiInfo.get("service"));
        String methodName = String.valueOf(apiInfo.get("method"));
        if ("kingdee".equalsIgnoreCase(isvId)) {
            return SWCMServiceUtils.invokeBizService(cloudId, appId, serviceName, methodName, params);
        }
        return DispatchServiceHelper.invokeService(String.format(Locale.ROOT, "%s.%s.%s", isvId, cloudId, appId), appId,
                serviceName, methodName, params);
    }

    /**
     * Input is keyed by API number. Without apiData settings the input map itself is returned
     * unchanged. Otherwise each API with rows becomes either DynamicObjects (isConvertObject true)
     * or renamed maps; APIs with no rows are left out of the result.
     */
    public <T> Map<String, Object> convertResultData(Map<String, T> resultMapList, Map<String, Object> apiParamMap) {
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(resultMapList)) {
            return Collections.emptyMap();
        }
        Map<String, Object> apiDataMap = (Map<String, Object>) apiParamMap.get("apiData");
        if (CollectionUtils.isEmpty(apiDataMap)) {
            return (Map<String, Object>) resultMapList;
        }
        resultMapList.forEach((apiNumber, apiDatas) -> {
            List<Map<String, Object>> tempApiData = (List<Map<String, Object>>) apiDatas;
            if (CollectionUtils.isEmpty(tempApiData)) {
                return;
            }
            Map<String, Object> singleApiParamMap = (Map<String, Object>) apiDataMap.get(apiNumber);
            Map<String, Object> outputParam = null;
            if (!CollectionUtils.isEmpty(singleApiParamMap)) {
                outputParam = (Map<String, Object>) singleApiParamMap.get("outputParam");
            }
            // A missing settings entry counts as "do not convert to objects", so those rows take
            // the map path with no output mapping and come back unchanged.
            Boolean isConvertObject = singleApiParamMap == null ? null : (Boolean) singleApiParamMap.get("isConvertObject");
            if (isConvertObject != null && isConvertObject) {
                String targetObject = (String) singleApiParamMap.get("targetObject");
                List<DynamicObject> datas = mapSingleApiResultToObject(tempApiData, outputParam, targetObject);
                result.put(apiNumber, datas);
            } else {
                List<Map<String, Object>> datas = convertSingleApiResult(tempApiData, outputParam);
                result.put(apiNumber, datas);
            }
        });
        return result;
    }

    /**
     * Builds one new object of the target entity per result row. outputParam maps a source field
     * key to settings whose mapFieldKey names the target property. Null source values and target
     * keys the entity does not have are skipped. Returns an empty list when rows, mapping or
     * target name are missing.
     */
    private List<DynamicObject> mapSingleApiResultToObject(List<Map<String, Object>> apiDatas, Map<String, Object> outputParam,
            String targetObjectName) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(apiDatas) || CollectionUtils.isEmpty(outputParam) || SWCStringUtils.isEmpty(targetObjectName)) {
            LOGGER.info("[colla]: mapSingleApiResultToObject data [{}] is null.map data fail.", targetObjectName);
            return result;
        }
        SWCDataServiceHelper targetOrm = new SWCDataServiceHelper(targetObjectName);
        DynamicObject targetObject = null;
        for (Map<String, Object> apiData : apiDatas) {
            targetObject = targetOrm.generateEmptyDynamicObject();
            DynamicObjectType dyobjType = targetObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = targetObject.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> fieldMapEntry : outputParam.entrySet()) {
                String fieldKey = fieldMapEntry.getKey();
                Map<String, String> fieldValueMap = (Map<String, String>) fieldMapEntry.getValue();
                String mapFieldKey = fieldValueMap.get("mapFieldKey");
                Object fieldVal = apiData.get(fieldKey);
                if (null == fieldVal || !properties.containsKey(mapFieldKey)) {
                    continue;
                }
                DynamicProperty dynamicProp = dyobjType.getProperty(mapFieldKey);
                // Base-data properties get an empty object of the referenced entity with only id
                // set, not a loaded record.
                if (dynamicProp instanceof BasedataProp) {
                    // A Long 0 clears the reference instead of pointing it at id 0; other zero
                    // types are not caught by this check.
                    if (fieldVal instanceof Long && ((Long) fieldVal).longValue() == 0L) {
                        targetObject.set(mapFieldKey, null);
                        continue;
                    }
                    String baseDataEntityId = ((BasedataProp) dynamicProp).getBaseEntityId();
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseDataEntityId);
                    DynamicObject emptyDyobj = serviceHelper.generateEmptyDynamicObject();
                    emptyDyobj.set("id", fieldVal);
                    targetObject.set(mapFieldKey, emptyDyobj);
                } else {
                    targetObject.set(mapFieldKey, fieldVal);
                }
            }
            result.add(targetObject);
        }
        return result;
    }

    /**
     * Returns null for no rows, the rows themselves when there is no mapping, and otherwise a new
     * list with one converted map per row in the same order.
     */
    private List<Map<String, Object>> convertSingleApiResult(List<Map<String, Object>> apiDatas, Map<String, Object> singleApiParamMap) {
        if (CollectionUtils.isEmpty(apiDatas)) {
            return null;
        }
        if (CollectionUtils.isEmpty(singleApiParamMap)) {
            return apiDatas;
        }
        List<Map<String, Object>> result = new ArrayList<>(apiDatas.size());
        for (Map<String, Object> apiData : apiDatas) {
            result.add(convertSingleDataResult(apiData, singleApiParamMap));
        }
        return result;
    }

    /**
     * Applies each field's mapping to one row. A field without a rule is copied as is. mapBasedata
     * wraps the value as the id of an empty object of that entity. apiFieldType java.util.Date
     * turns a Timestamp into a Date. mapFieldKey renames the key. For example, {"birth":
     * Timestamp} with {apiFieldType: java.util.Date, mapFieldKey: birthday} gives {"birthday":
     * Date}.
     */
    private Map<String, Object> convertSingleDataResult(Map<String, Object> apiData, Map<String, Object> singleApiParamMap) {
        if (CollectionUtils.isEmpty(apiData)) {
            return null;
        }
        if (CollectionUtils.isEmpty(singleApiParamMap)) {
            return apiData;
        }
        Map<String, Object> result = new HashMap<>(singleApiParamMap.size());
        apiData.forEach((fieldKey, fieldValue) -> {
            Map<String, String> keyMap = (Map<String, String>) singleApiParamMap.get(fieldKey);
            if (CollectionUtils.isEmpty(keyMap)) {
                result.put(fieldKey, fieldValue);
                return;
            }
            Object value = fieldValue;
            String mapBasedata = keyMap.get("mapBasedata");
            // Wrapping happens before the date check, so a field that has both rules ends up as a
            // DynamicObject and is not converted to a Date.
            if (!SWCStringUtils.isEmpty(mapBasedata)) {
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(mapBasedata);
                DynamicObject dynamicObject = swcDataServiceHelper.generateEmptyDynamicObject();
                dynamicObject.set("id", value);
                value = dynamicObject;
            }

            String apiFieldType = keyMap.get("apiFieldType");
            if ("java.util.Date".equalsIgnoreCase(apiFieldType)) {
                if (value != null) {
                    LOGGER.info("[colla] date value type = {}", value.getClass().getName());
                }
                if (value instanceof Timestamp) {
                    value = new Date(((Timestamp) value).getTime());
                }
            }
            String mapFieldKey = keyMap.get("mapFieldKey");
            if (SWCStringUtils.isEmpty(mapFieldKey)) {
                result.put(fieldKey, value);
                return;
            }
            result.put(mapFieldKey, value);
        });
        return result;
    }

    /**
     * Used for API type "1". It builds an equality filter from the message entity and calls the
     * hrmp/hrcs service with the API id, that filter and "id". Returns null when no filter can be
     * built, so the API gets no rows.
     */
    private List<Map<String, Object>> getCommonPersonAPIData(Map<String, Object> apiInfo, CoreHRMessageContentEntity msgEntity,
            Map<String, Object> paramDatas) {
        QFilter commonPersonFilter = getCommonPersonFilter(apiInfo, msgEntity, paramDatas);
        if (commonPersonFilter == null) {
            return null;
        }
        Object result = SWCMServiceUtils.invokeBizService("hrmp", "hrcs", String.valueOf(apiInfo.get("service")),
                String.valueOf(apiInfo.get("method")),
                new Object[] { Long.valueOf(String.valueOf(apiInfo.get("id"))), commonPersonFilter, "id" });
        return HPDIMsResultEntity.build(result).getResultEntity();
    }

    /**
     * The JSON object in apiInfo.params lists the filter field keys. Each key needs an inputParam
     * entry with a fieldSource and a non-null value read from the message entity. For example, key
     * "person.id" with fieldSource "personId" adds person.id = value of personId. Returns null if
     * no key qualifies.
     */
    private QFilter getCommonPersonFilter(Map<String, Object> apiInfo, CoreHRMessageContentEntity msgEntity,
            Map<String, Object> paramDatas) {
        if (CollectionUtils.isEmpty(paramDatas)) {
            return null;
        }
        Map<String, Object> inputParam = (Map<String, Object>) paramDatas.get("inputParam");
        if (CollectionUtils.isEmpty(inputParam)) {
            return null;
        }
        String paramJsonString = (String) apiInfo.get("params");
        if (SWCStringUtils.isEmpty(paramJsonString)) {
            return null;
        }
        Map<String, String> params = null;
        try {
            // A parse failure is only logged; params stays null and the method returns null.
            params = (Map<String, String>) SWCJSONUtils.cast(paramJsonString, Map.class);
        } catch (IOException e) {
            LOGGER.error("parse params string error.", e);
        }
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(params.size());
        params.forEach((fieldKey, fieldValue) -> {
            Map<String, Object> inputParamMap = (Map<String, Object>) inputParam.get(fieldKey);
            if (CollectionUtils.isEmpty(inputParamMap)) {
                return;
            }
            String fieldSource = (String) inputParamMap.get("fieldSource");
            if (SWCStringUtils.isEmpty(fieldSource)) {
                return;
            }
            Object value = getMapValue(fieldSource, msgEntity);
            if (value == null) {
                return;
            }
            qFilters.add(new QFilter(fieldKey, "=", value));
        });
        if (CollectionUtils.isEmpty(qFilters)) {
            return null;
        }
        // The first filter is the base, and every further condition is joined to it with and.
        QFilter qFilter = qFilters.get(0);
        for (int i = 1; i < qFilters.size(); i++) {
            qFilter.and(qFilters.get(i));
        }
        return qFilter;
    }

    private Object getMapValue(String fieldSource, CoreHRMessageContentEntity msgEntity) {
        // Reads the field named by fieldSource from the message entity through ReflectUtils.
        return ReflectUtils.getFieldValue(fieldSource, (Object) msgEntity);
    }

    /**
     * The inputparam setting is a JSON array with one object per positional argument, so array
     * order is argument order. A parse failure or an empty array returns null, and the service is
     * then called with null arguments.
     */
    private Object[] getParams(Map<String, Object> apiInfo, CoreHRMessageContentEntity msgEntity, Map<String, Object> keyMap) {
        String paramJsonString = (String) apiInfo.get("inputparam");
        List<Map<String, String>> params = null;
        try {
            params = (List<Map<String, String>>) SWCJSONUtils.cast(paramJsonString, List.class, new Class[] { Map.class });
        } catch (IOException e) {
            LOGGER.error("parse params string error.", e);
        }
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }
        List<Object> result = new ArrayList<>(10);
        for (Map<String, String> map : params) {
            result.add(getParamObject(map, msgEntity, keyMap));
        }
        return result.toArray(new Object[] {});
    }

    /**
     * 根据接口参数配置，从消息内容对象中取值。
     * 
     * @param map
     *            接口参数配置项
     * @param msgEntity
     *            消息内容对象
     * @param inputParams
     *            api对应的入参数据
     */
    private Object getParamObject(Map<String, String> map, CoreHRMessageContentEntity msgEntity, Map<String, Object> inputParams) {
        // Only the diagnostic logging is guarded; a serialisation failure is logged and does not
        // change the returned value.
        try {
            LOGGER.info("[colla] getParamObject,map={}, msgEntity={}, inputParams = {}", SWCJSONUtils.toString(map),
                    SWCJSONUtils.toString(msgEntity), SWCJSONUtils.toString(inputParams));
        } catch (IOException e) {
            LOGGER.error(e);
        }
        // Each of these falls back to the configured default, in order: no key, no input values,
        // no settings for the key, no fieldSource, and a null reflected value. A non-null value
        // read from the entity wins over the default.
        String key = map.get("key");
        if (null == key || inputParams == null || inputParams.isEmpty()) {
            return getDefault(map);
        }
        try {
            Map<String, Object> keyData = (Map<String, Object>) inputParams.get(key);
            if (CollectionUtils.isEmpty(keyData)) {
                LOGGER.info("[colla] getParamObject getDefault, keyData is Empty");
                return getDefault(map);
            }
            String fieldSource = (String) keyData.get("fieldSource");
            if (SWCStringUtils.isEmpty(fieldSource)) {
                LOGGER.info("[colla] getParamObject getDefault, fieldSource is Empty");
                return getDefault(map);
            }
            // 取值
            Object object = ReflectUtils.getFieldValue(fieldSource, (Object) msgEntity);
            if (object != null) {
                return object;
            } else {
                LOGGER.info("[colla] getParamObject getDefault, getFieldValue is null");
                return getDefault(map);
            }
        } catch (SecurityException | IllegalArgumentException ex) {
            LOGGER.error(ex);
            return getDefault(map);
        }
    }

    /**
     * An empty default gives null. Otherwise the converter that DataTransformServiceFactory
     * returns for the type converts the default text, and a type without a converter returns the
     * text itself.
     */
    private Object getDefault(Map<String, String> map) {
        String type = map.get("type");
        String defaultValue = map.get("default");
        if (SWCStringUtils.isEmpty(defaultValue)) {
            return null;
        }
        IDataConvertService convertService = DataTransformServiceFactory.getService(type);
        if (convertService == null) {
            return defaultValue;
        }
        return convertService.convert(defaultValue);
    }

    /**
     * Reloads the receive log by id, so the parse sees the stored record rather than the caller's
     * copy. The parser is chosen by the action's action type id, and its output goes through the
     * afterParseMsgContent extension.
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLog(final DynamicObject msgReceiveLog) {
        long msgReceiveLogId = msgReceiveLog.getLong("id");
        DynamicObject dataBaseObject = (new SWCDataServiceHelper("hpdi_msgreceive")).queryOne(Long.valueOf(msgReceiveLogId));
        long actionTypeId = dataBaseObject.getLong("msgaction.actiontype.id");
        IReceiveMsgParseService service = ReceiveMsgParseServiceFactory.getService(actionTypeId);
        List<CoreHRMessageContentEntity> coreHrEntities = service.parse(dataBaseObject);
        return loadThirdExtendPoint(coreHrEntities);
    }

    /**
     * 此方法用于加载协作消息插件，第三方可以对coreHr消息内容进行扩充和加工。
     * 
     * @param coreHrEntities
     *            默认解析后的coreHr消息内容
     * @return 第三方加工后的消息内容
     */
    private List<CoreHRMessageContentEntity> loadThirdExtendPoint(List<CoreHRMessageContentEntity> coreHrEntities) {
        // A null or empty list is returned as is, and no plugin is called.
        if (CollectionUtils.isEmpty(coreHrEntities)) {
            return coreHrEntities;
        }
        List<Map<String, Object>> param = new ArrayList<>(coreHrEntities.size());
        
        try {
            for (CoreHRMessageContentEntity coreHrEntity : coreHrEntities) {
                // Entities go to the plugin as maps. Any conversion failure is rethrown unchecked
                // and aborts the whole split.
                param.add(SWCJSONUtils.convertObjectToMap(coreHrEntity));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        final AfterParseMsgContentEvent event = new AfterParseMsgContentEvent();
        event.setMsgContentList(param);

        final HRPluginProxy<ICollaMsgReceiveExtService> proxy = HRPlugInProxyFactory.create(
                new DefaultCollaMsgReceiveExtServiceImpl(), ICollaMsgReceiveExtService.class,
                "kd.sdk.swc.hpdi.business.msgreceive.IHPDICollaMsgReceiveExtService#afterParseMsgContent", null);
        proxy.callReplaceIfPresent(service -> {
            service.afterParseMsgContent(event);
            return null;
        });
        // The event result replaces the parsed list. An empty result returns an empty list, so no
        // content entity goes on to task processing.
        List<Map<String, Object>> eventResult = event.getResult();
        if (CollectionUtils.isEmpty(eventResult)) {
            return Collections.emptyList();
        }
        // Each returned map is turned back into a CoreHRMessageContentEntity with
        // SWCJSONUtils.map2Bean.
        return eventResult.stream()
                .map(item -> (CoreHRMessageContentEntity) SWCJSONUtils.map2Bean(item, CoreHRMessageContentEntity.class))
                .collect(Collectors.toList());
    }

    /**
     * With no rules the result is just success true. Otherwise the converted API data, the
     * parameters and the rules go to HPDICloudCollaHelper under the keys convertedApiResult,
     * paramMap and collaRuleMap, and its map is returned as is. An exception gives success false
     * with a localized message.
     */
    public Map<String, Object> callCollaRule(Map<String, Object> convertedApiResultData, Map<String, Object> paramMap,
            List<Map<String, Object>> collaRules) {
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(collaRules)) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        try {
            Map<String, Object> param = new HashMap<>(16);
            param.put("convertedApiResult", convertedApiResultData);
            param.put("paramMap", paramMap);
            param.put("collaRuleMap", collaRules);
            return HPDICloudCollaHelper.getInstance().callCollaRule(param);
        } catch (Exception ex) {
            LOGGER.info("[colla] call hsas collarule error.", ex);
            result.put("success", Boolean.FALSE);
            result.put("msg", ResManager.loadKDString("调用规则引擎服务出现错误，请联系系统管理员。", "HPDICollaMsgServiceHelper_1", "swc-hpdi-business", new Object[0]));
            return result;
        }
    }

    /**
     * Returns the first row whose iscurrentversion reads as true through MapUtils.getBoolean.
     * Returns null for a null list or when no row is current.
     */
    private Map<String, Object> getCurrentData(List<Map<String, Object>> result) {
        if (result == null) {
            return null;
        }
        Map<String, Object> currentObject = null;
        for (Map<String, Object> object : result) {
            Boolean isCurrentVersion = MapUtils.getBoolean(object, "iscurrentversion", Boolean.FALSE);
            if (isCurrentVersion) {
                currentObject = object;
                break;
            }
        }
        return currentObject;
    }

    /**
     * Cached API results come first. apiIdNumberMap turns the API id into its number, and
     * non-empty rows under that number are returned. Otherwise, only a four-element params array
     * triggers IHRPIPersonSyncService.listInfo. An empty remote result, or any other params
     * length, gives null.
     */
    private List<Map<String, Object>> queryPersonData(Long apiId, Map<String, List<Map<String, Object>>> apiResultData,
            Map<Long, String> apiIdNumberMap, Object[] params) {
        if (!CollectionUtils.isEmpty(apiResultData) && !CollectionUtils.isEmpty(apiIdNumberMap)) {
            String apiNumber = apiIdNumberMap.get(apiId);
            if (SWCStringUtils.isNotEmpty(apiNumber)) {
                List<Map<String, Object>> maps = apiResultData.get(apiNumber);
                if (!CollectionUtils.isEmpty(maps)) {
                    return maps;
                }
            }
        }
        if (params != null && params.length == 4) {
            List<Map<String, Object>> result = (List) SWCMServiceUtils.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService",
                    "listInfo", params);
            if (CollectionUtils.isEmpty(result)) {
                return null;
            }
            return result;
        }
        return null;
    }

    public Map<String, Object> getDepemp(Long depEmpId, Map<String, List<Map<String, Object>>> apiResultData,
            Map<Long, String> apiIdNumberMap) {
        // The depemp id goes in the second argument position.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.DEPEMP_API_NUMBER, apiResultData, apiIdNumberMap,
                new Object[] { "hrpi_depemp", depEmpId, null, null });
        return getCurrentData(maps);
    }

    public Map<String, Object> getPerson(Long personId, Map<String, List<Map<String, Object>>> apiResultData,
            Map<Long, String> apiIdNumberMap) {
        // Same lookup as getDepemp, with hrpi_person and the person id in the second position.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.PERSON_API_NUMBER, apiResultData, apiIdNumberMap,
                new Object[] { "hrpi_person", personId, null, null });
        return getCurrentData(maps);
    }

    public Map<String, Object> getEmpPosRel(Long depEmpId, Map<String, List<Map<String, Object>>> apiResultData,
            Map<Long, String> apiIdNumberMap) {
        // Unlike the other two lookups, the depemp id goes in the fourth argument position.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.EMP_POS_REL_API_NUMBER, apiResultData, apiIdNumberMap,
                new Object[] { "hrpi_empposorgrel", null, null, depEmpId });
        return getCurrentData(maps);
    }

    /**
     * 触发同一消息下其他待执行任务的执行。
     * 
     * @param executeTaskCenter
     *            已被执行的任务数据
     */
    public void executeOtherFlowInTasks(DynamicObject[] executeTaskCenter) {
        // Finds all tasks of the messages behind the executed tasks, keeps those
        // filterMustExecuteTask selects, and runs them. invokeOperate calls back into this method
        // with the tasks it ran, so the chain continues until the filter returns nothing.
        if (executeTaskCenter == null || executeTaskCenter.length == 0) {
            return;
        }
        List<Long> msgReceiveIds = Arrays.stream(executeTaskCenter)
                .map(item -> item.getLong("orgmsgrecvcenter.id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(msgReceiveIds)) {
            return;
        }
        // Uses the entity of the first executed task for every task in the batch.
        String taskCenterEntityCode = executeTaskCenter[0].getDataEntityType().getName();
        DynamicObject[] taskCenters = new TaskCenterDataHelper(taskCenterEntityCode)
                .getTaskCenterByMsgReceiveIds(
                        SWCHisBaseDataHelper.getSelectProperties(taskCenterEntityCode),
                        msgReceiveIds);
        if (taskCenters == null || taskCenters.length == 0) {
            return;
        }

        List<DynamicObject> mustExecuteTask = filterMustExecuteTask(taskCenters, executeTaskCenter);
        if (!CollectionUtils.isEmpty(mustExecuteTask)) {
            invokeOperate(mustExecuteTask);
        }
    }

    /**
     * Picks the next tasks to run for each message. A candidate must not be in lastTask and must
     * have status B, E or F. A flow type "1" task covered by a finished flow type "2" task is
     * taken directly, and several can be taken. Otherwise, only tasks never executed with a key
     * above the reference key qualify, and only when the last status is D or the rule does not
     * stop on error. Of those, the one with the lowest key is chosen.
     */
    private List<DynamicObject> filterMustExecuteTask(DynamicObject[] queryTask, DynamicObject[] lastTask) {
        Map<String, Set<Long>> taskArrangeQueryMap = new HashMap<>(16);
        Set<Long> currentTaskIdSet = new HashSet<>(16);
        //Key：msgId, value: 上一次操作的任务执行状态
        Map<Long, String> currentMsgExecuteStatus = new HashMap<>(16);
        //key: msgId, value: 最小任务key值，用于过滤掉此次任务和上一次任务相比新增的任务。
        Map<Long, String> currentMsgMinKey = new HashMap<>(16);
        //key: msgId, value: 上一次查询的任务相关信息
        Map<Long, List<Map<String, Object>>> taskMap = new HashMap<>(16);
        TaskCenterDataHelper taskHelper = new TaskCenterDataHelper();
        // Each map is filled per executed task. For status and reference key, a later task of the
        // same message overwrites an earlier one.
        for (DynamicObject tempTask : lastTask) {
            long msgId = tempTask.getLong("orgmsgrecvcenter.id");
            DynamicObject taskRule = tempTask.getDynamicObject("taskrule");
            String trClass = taskRule.getDynamicObjectType().getName();
            long trId = tempTask.getLong("taskrule.id");
            Set<Long> idSet = taskArrangeQueryMap.computeIfAbsent(trClass, item -> new HashSet<>(16));
            idSet.add(trId);
            currentTaskIdSet.add(tempTask.getLong("id"));

            currentMsgExecuteStatus.put(msgId, tempTask.getString("taskexecutestatus"));
            currentMsgMinKey.put(msgId, taskHelper.generateKey(tempTask));

            List<Map<String, Object>> maps = taskMap.computeIfAbsent(msgId, item -> new ArrayList<>(10));
            // ImmutableMap.of throws on a null key or value, so status, key, count, flow type and
            // the app set must all be non-null for every executed task.
            maps.add(ImmutableMap.of(
                    "executeStatus", tempTask.getString("taskexecutestatus"),
                    "taskKey", taskHelper.generateKey(tempTask),
                    "executeCount", tempTask.getInt("taskexecutenum"),
                    "flowType", tempTask.getString("flowtype"),
                    "collaApp", tempTask.getDynamicObjectCollection("collaapp").stream()
                                .map(app -> app.getString("fbasedataid.number")).collect(Collectors.toSet())));
        }

        // Looks up the stop-when-error flag for every task rule class and id seen in lastTask; a
        // rule not in the table counts as false.
        Table<String, Long, Boolean> isStopWhenError = TaskRuleHelper.queryMergeIsStopWhenError(taskArrangeQueryMap);
        TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper();

        //过滤掉本次查询的任务，去除掉无需触发直接执行的任务
        Map<Long, List<DynamicObject>> nextTaskMap = Arrays.stream(queryTask)
                .collect(Collectors.groupingBy(item -> item.getLong("orgmsgrecvcenter.id")));

        List<DynamicObject> result = new ArrayList<>(10);
        nextTaskMap.forEach((msgId, tasks) -> {
            DynamicObject tempResult = null;
            if (CollectionUtils.isEmpty(tasks)) {
                return;
            }
            for (DynamicObject item : tasks) {
                long id = item.getLong("id");
                if (currentTaskIdSet.contains(id)) {
                    continue;
                }
                String executeStatus = item.getString("taskexecutestatus");
                if (!RETRY_STATUS_SET.contains(executeStatus)) {
                    continue;
                }
                List<Map<String, Object>> lastTaskList = MapUtils.getObject(taskMap, msgId, Collections.emptyList());
                String flowType = item.getString("flowtype");
                // Flow type "1" tasks that pass isFlowOutTask skip the execute-count, key and
                // stop-on-error checks.
                if ("1".equalsIgnoreCase(flowType) && isFlowOutTask(item, lastTaskList)) {
                    result.add(item);
                    continue;
                }
                if (item.getInt("taskexecutenum") != 0) {
                    continue;
                }
                String minKey = MapUtils.getString(currentMsgMinKey, msgId);
                // Only tasks whose key sorts after the reference key are considered. For example,
                // reference "0002" accepts "0003" and rejects "0001" and "0002"; no reference key
                // rejects all.
                if (SWCStringUtils.isEmpty(minKey) || taskHelper.generateKey(item).compareTo(minKey) <= 0) {
                    continue;
                }
                DynamicObject taskRule = item.getDynamicObject("taskrule");
                String trClass = taskRule.getDynamicObjectType().getName();
                long trId = item.getLong("taskrule.id");

                Boolean isStop = Optional.ofNullable(isStopWhenError.get(trClass, trId)).orElse(Boolean.FALSE);
                // A message without a recorded last status is treated as D, so the stop-on-error
                // flag does not block it.
                String currentStatus = MapUtils.getString(currentMsgExecuteStatus, msgId, "D");
                if ("D".equals(currentStatus) || (!isStop)) {
                    if (tempResult == null) {
                       tempResult = item;
                    }
                    // Keeps whichever key is lower, ignoring case; on a tie the current item
                    // replaces the earlier pick. For example, picks "0005" then "0003" give
                    // "0003".
                    tempResult = taskCenterDataHelper.generateKey(tempResult).compareToIgnoreCase(taskCenterDataHelper.generateKey(item)) < 0 ? tempResult : item;
                }
            }
            if (tempResult != null) {
                result.add(tempResult);
            }
        });
        return result;
    }

    /**
     * Returns true when a last-run task of the same message has flow type "2", status D, and
     * collaboration apps that include every app of the candidate. A candidate with no apps matches
     * any such task.
     */
    private boolean isFlowOutTask(DynamicObject item, List<Map<String,Object>> taskMapList) {
        if (CollectionUtils.isEmpty(taskMapList)) {
            return false;
        }
        Set<String> taskAppSet = item.getDynamicObjectCollection("collaapp").stream()
                .map(app -> app.getString("fbasedataid.number")).collect(Collectors.toSet());
        for (Map<String, Object> taskMap : taskMapList) {
            String flowType = MapUtils.getString(taskMap, "flowType");
            if (!"2".equals(flowType) || !"D".equalsIgnoreCase(MapUtils.getString(taskMap, "executeStatus"))) {
                continue;
            }
            Set<String> verifyApp = (Set<String>) MapUtils.getObject(taskMap, "collaApp", Collections.emptySet());
            if (verifyApp.containsAll(taskAppSet)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Collects the ids of messages that have at least one flow type "2" task not in status D.
     */
    private Set<Long> getIgnoredMsgReceiveIds(final DynamicObject[] taskCenters) {
        Set<Long> ignoredMsgReceiveIds = new HashSet<>(16);
        for (DynamicObject task : taskCenters) {
            long msgReceiveId = task.getLong("orgmsgrecvcenter.id");
            String taskExecuteStatus = task.getString("taskexecutestatus");
            String flowType = task.getString("flowtype");
            if ("2".equals(flowType) && !"D".equalsIgnoreCase(taskExecuteStatus)) {
                ignoredMsgReceiveIds.add(msgReceiveId);
            }
        }
        return ignoredMsgReceiveIds;
    }

    /**
     * Runs the executetask operation on the given tasks, using the entity of the first task or
     * hpdi_taskcenter, with options for automatic execution and the permission flags set. Then it
     * chains executeOtherFlowInTasks with the same tasks.
     */
    private void invokeOperate(List<DynamicObject> delayExecuteTaskList) {
        if (CollectionUtils.isEmpty(delayExecuteTaskList)) {
            return;
        }
        String taskCenterClass = delayExecuteTaskList.stream().findFirst()
                .map(item -> item.getDynamicObjectType().getName()).orElse("hpdi_taskcenter");
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("cloudcolla", "true");
        opOption.setVariableValue("ishasright", "true");
        // 跳过校验数据权限
        opOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));

        opOption.setVariableValue("taskexecmanner", "auto");
        OperationServiceHelper.executeOperate("executetask", taskCenterClass, delayExecuteTaskList.toArray(new DynamicObject[] {}), opOption);

        //其他任务流任务执行
        executeOtherFlowInTasks(delayExecuteTaskList.toArray(new DynamicObject[] {}));
    }

    public Map<String, Object> getTaskRuleVerifyRangeResult(Map<String, Object> convertedApiResultData,
            Map<String, Object> paramMap, DynamicObject taskRule) {
        // Without a scene, no rule engine call is made: noSceneVerifyAll returns VERIFY_PASSED for
        // every manual-verify entry, and the whole thing is wrapped as success.
        String sceneNumber = taskRule.getString("scene.number");
        if (SWCStringUtils.isEmpty(sceneNumber)) {
            return success(noSceneVerifyAll(taskRule));
        }
        Map<String, Object> param = getRequestParam(convertedApiResultData, paramMap, taskRule);
        Map<String, Object> ruleResult = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("brm", "IBRMRuleService",
                "callRuleEngine", new Object[] { param });
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(ruleResult);
        // Any response code other than "200" returns an error carrying the engine's message and
        // null data.
        if (!"200".equalsIgnoreCase(sceneResult.getResponseCode())) {
            return error(sceneResult.getErrorMsg(), null);
        }
        Map<Long, Map<Long, Boolean>> objectMap = parseRuleResult(sceneResult);
        return success(addPolicyData(objectMap, taskRule));
    }

    /**
     * Only entries with ismanualverify get a VERIFY_PASSED result keyed by rule class, separator
     * and rule id; other entries are left out. No entries give an empty map.
     */
    private Map<String, Object> noSceneVerifyAll(DynamicObject taskRule) {
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String collaRuleClass = dynamicObject.getString("collaruletype");
            if (dynamicObject.getBoolean("ismanualverify")) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "VERIFY_PASSED");
            }
        }
        return result;
    }

    /**
     * Gives one result per entry. Non-manual entries get DO_NOT_VERIFY. Manual entries without a
     * rule design get VERIFY_ALL. The rest get VERIFY_PASSED or VERIFY_NOT_PASS from the engine
     * outcome for the task rule's policy. LinkedHashMap keeps entry order.
     */
    private Map<String, Object> addPolicyData(Map<Long, Map<Long, Boolean>> objectMap, DynamicObject taskRule) {
        final long policyId = taskRule.getLong("policy.id");
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyMap();
        }
        Map<Long, Boolean> ruleResult = objectMap.get(policyId);
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long ruleId = dynamicObject.getLong("ruledesign.id");
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String collaRuleClass = dynamicObject.getString("collaruletype");
            if (!dynamicObject.getBoolean("ismanualverify")) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "DO_NOT_VERIFY");
                continue;
            }
            if (ruleId == 0L) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "VERIFY_ALL");
                continue;
            }
            LOGGER.info("[colla] HPDICollaMsgServiceHelper.addPolicyData ruleResult = {},ruleId = {}", ruleResult , ruleId);
            // A missing policy or rule counts as not passed. For example, ruleResult {11: true}
            // gives rule 11 VERIFY_PASSED and rule 12 VERIFY_NOT_PASS.
            Boolean isVerify = ruleResult != null && ruleResult.getOrDefault(ruleId, Boolean.FALSE);
            result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId,
                    isVerify ? "VERIFY_PASSED" : "VERIFY_NOT_PASS");
        }
        return result;
    }

    /**
     * Builds policy id to rule design id to pass flag. A rule passes only when result_str equals
     * "success", ignoring case. Rules without match results are left out, and a repeated rule id
     * keeps the last value.
     */
    private Map<Long, Map<Long, Boolean>> parseRuleResult(SceneResult ruleResultMap) {

        List<PolicyResult> policyResults = ruleResultMap.getPolicyResults();
        if (CollectionUtils.isEmpty(policyResults)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        for (PolicyResult policyResult : policyResults) {
            Long policyId = policyResult.getPolicyId();
            List<RuleResult> ruleResults = policyResult.getRuleResults();
            if (CollectionUtils.isEmpty(ruleResults)) {
                continue;
            }
            for (RuleResult ruleResult : ruleResults) {
                Long ruleDesignId = ruleResult.getRuleDesignId();
                Map<String, Object> matchResults = ruleResult.getMatchResults();
                if (CollectionUtils.isEmpty(matchResults)) {
                    continue;
                }
                String value = (String) matchResults.get("result_str");
                Map<Long, Boolean> policyData = result.computeIfAbsent(policyId, key -> new HashMap<>(16));
                policyData.put(ruleDesignId, "success".equalsIgnoreCase(value));
            }
        }
        return result;
    }

    /**
     * Success responses always carry "success" true and "data".
     */
    private Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Error responses always carry "success" false, "data" and "msg", so callers can read all
     * three keys.
     */
    private Map<String, Object> error(String msg, Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        result.put("msg", msg);
        return result;
    }

    /**
     * Builds the callRuleEngine request. tenantId and cloudId are fixed literals. bizApp and
     * sceneNumber come from the task rule's scene, buNumber from the parameters, and
     * executePolicyIds is a single-element list with the task rule's policy id.
     */
    private Map<String, Object> getRequestParam(Map<String, Object> convertedApiResultData, Map<String, Object> paramMap,
            DynamicObject taskRule) {
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("tenantId", "");
        requestMap.put("cloudId", "/U+QDTL900//");
        requestMap.put("bizApp", taskRule.getString("scene.bizappid.number"));
        requestMap.put("sceneNumber", taskRule.getString("scene.number"));
        requestMap.put("buNumber", paramMap.get("buNumber"));
        requestMap.put("inputParams", getRuleEngineInputParams(convertedApiResultData, paramMap));
        // 需要设置执行方案id
        requestMap.put("executePolicyIds", Collections.singletonList(taskRule.getLong("policy.id")));
        return requestMap;
    }

    /**
     * Flattens the API data into one input map. For each API, one row is picked. A map row spreads
     * its entries with dots replaced by underscores, so "person.name" becomes "person_name". A
     * DynamicObject is stored under its entity name. Anything else, including null, is stored
     * under the API number. isInbound and flowType then overwrite, and msgEntity fields only fill
     * keys that are still free.
     */
    private Map<String, Object> getRuleEngineInputParams(Map<String, Object> convertedApiDatas, Map<String, Object> paramMap) {
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return result;
        }
        // Each value must be a List, because the cast happens before any check.
        convertedApiDatas.forEach((key, dataList) -> {
            Object tempResult = pickRuleEngineDataFromList((List<Object>) dataList);
            if (tempResult instanceof Map) {
                ((Map<String, Object>) tempResult).forEach((resultKey, resultValue) -> result.put(resultKey.replaceAll("\\.", "_"),
                        resultValue));
                return;
            }
            if (tempResult instanceof DynamicObject) {
                result.put(((DynamicObject) tempResult).getDataEntityType().getName(), tempResult);
                return;
            }
            result.put(key, tempResult);
        });
        result.put("isInbound", paramMap.get("isInbound"));
        result.put("flowType", paramMap.get("flowType"));
        Map<String, Object> msgEntity = (Map<String, Object>) paramMap.getOrDefault("msgEntity", Collections.emptyMap());

        msgEntity.forEach((key, value) -> {
            result.putIfAbsent(key, value);
        });
        return result;

    }

    /**
     * 从接口返回的数据中，从原始的结果数据中取参与规则引擎解析的数据。
     */
    private Object pickRuleEngineDataFromList(List<Object> dataList) {
        // Picks one row per API. Empty gives null. A map row, or an object whose entity has no
        // iscurrentversion property, gives the first element. Otherwise the first current-version
        // object is returned, with the first element as fallback when none is current.
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }
        Object firstData = dataList.get(0);
        if (firstData instanceof Map) {
            return firstData;
        }

        if (firstData instanceof DynamicObject) {
            IDataEntityType dataEntityType = ((DynamicObject) firstData).getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            boolean isContainCurrentVersion = properties.containsKey("iscurrentversion");
            if (!isContainCurrentVersion) {
                return firstData;
            }
            for (Object data : dataList) {
                DynamicObject tempData = (DynamicObject) data;
                if (tempData.getBoolean("iscurrentversion")) {
                    return tempData;
                }
            }
        }
        return firstData;
    }

    /**
     * Checks that person, employee and depemp ids are all non-null and non-zero, and collects
     * every failure rather than stopping at the first. On failure a header with the bill number is
     * put first and the lines are joined with the system line separator. The entity itself is the
     * data in both outcomes.
     */
    public Map<String, Object> validateMsgEntity(CoreHRMessageContentEntity entity) {
        Long depempId = entity.getDepempId();
        Long personId = entity.getPersonId();
        Long employeeId = entity.getEmployeeId();
        List<String> msgList = new ArrayList<>(10);
        Boolean isSuccess = Boolean.TRUE;
        if (personId == null || personId.longValue() == 0L) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("自然人数据异常，hrpi_person = {0}。","HPDICollaMsgServiceHelper_2", "swc-hpdi-business", new Object[] { personId }));
        }
        if (employeeId == null || employeeId.longValue() == 0L) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("企业人数据异常，hrpi_employee = {0}。", "HPDICollaMsgServiceHelper_3", "swc-hpdi-business", new Object[] { employeeId }));
        }
        if (depempId == null || depempId.longValue() == 0L) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("组织人数据异常，hrpi_depemp = {0}。", "HPDICollaMsgServiceHelper_4", "swc-hpdi-business", new Object[] { depempId }));
        }
        if (isSuccess) {
            return success(entity);
        }
        msgList.add(0, ResManager.loadKDString("单据“{0}”的事物变动记录数据校验错误：", "HPDICollaMsgServiceHelper_5", "swc-hpdi-business", new Object[] { entity.getBillNo() }));
        return error(msgList.stream().collect(Collectors.joining(System.lineSeparator())), entity);
    }

    /**
     * 接口数据二次处理解析，根据事物变动记录对原接口数据进行补充处理。
     */
    public Map<String, Object> apiResultProcessing(Map<String, Object> apiConvertedResultData, CoreHRMessageContentEntity msgEntity,
            Map<Long, String> apiIdNumberMap) {

        // Returns the input unchanged when it is empty, has no usable record id, or has no API id
        // mapping.
        Long recordId = msgEntity.getRecordId();
        if (CollectionUtils.isEmpty(apiConvertedResultData) || recordId == null || recordId.longValue() == 0L
                || CollectionUtils.isEmpty(apiIdNumberMap)) {
            return apiConvertedResultData;
        }
        Map<String, Long> apiNumberIdMap = apiIdNumberMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // 处理后的数据覆盖原接口数据，没有处理结果时原样返回。
        Map<String, Object> newValueMap = handleApiResultByChgRecord(apiConvertedResultData, msgEntity);
        if (CollectionUtils.isEmpty(newValueMap)) {
            return apiConvertedResultData;
        }
        // Entries returned by the handlers replace the originals under the same API number; all
        // other entries are kept.
        Map<String, Object> result = new HashMap<>(apiConvertedResultData.size());
        result.putAll(apiConvertedResultData);
        result.putAll(newValueMap);
        return result;
    }

    /**
     * Loads the change-record details for the message record, grouped by entity. Only API lists
     * whose first element is a DynamicObject are handled. Their DynamicObject elements are passed
     * to each matching handler in turn, each handler receiving the previous one's output, and the
     * final list is stored under the API number.
     */
    private Map<String, Object> handleApiResultByChgRecord(Map<String, Object> apiConvertedResultData, CoreHRMessageContentEntity msgEntity) {
        Long recordId = msgEntity.getRecordId();
        Map<String, Object> newValueMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> chgRecordDetails = convertChangeRecordDetailResult(queryChgRecordDetail(recordId));
        List<IApiResultHandler> iApiResultHandlers = registryHandler();
        apiConvertedResultData.forEach((apiNumber, apiDataList) -> {
            if (!(apiDataList instanceof List)) {
                return;
            }
            List<Object> tempList = (List<Object>) apiDataList;
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }
            Object firstObject = tempList.get(0);
            if (!(firstObject instanceof DynamicObject)) {
                //非DynamicObject，不在HR范围内可忽略。
                return;
            }
            String entityName = ((DynamicObject) firstObject).getDynamicObjectType().getName();

            List<DynamicObject> tempResult = new ArrayList<>(tempList.size());
            for (Object tempObject : tempList) {
                if (tempObject instanceof DynamicObject) {
                    tempResult.add((DynamicObject) tempObject);
                }
            }
            for (IApiResultHandler handler : iApiResultHandlers) {
                // Handlers match on the lower-case entity name; a list that no handler matches is
                // not put in the result.
                if (SWCStringUtils.isEmpty(entityName) || !handler.getEntityNameSet().contains(entityName.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // Details are looked up by the entity name as given, not lower-cased. A missing
                // group gives the handler an empty list.
                List<Map<String, Object>> chgRecordDetail = chgRecordDetails.getOrDefault(entityName,new ArrayList<>(10));
                if (handler.getEntityNameSet().contains(entityName.toLowerCase(Locale.ROOT))) {
                     tempResult = handler.execute(tempResult, chgRecordDetail, msgEntity);
                     newValueMap.put(apiNumber,tempResult);
                }
            }
        });
        return newValueMap;
    }

    /**
     * A fresh list is built on every call. The order matters, because handlers for the same entity
     * are chained in this order.
     */
    private List<IApiResultHandler> registryHandler() {
        ArrayList<IApiResultHandler> iApiResultHandlers = new ArrayList<>(10);
        iApiResultHandlers.add(new JobLevelApiResultHandler());
        iApiResultHandlers.add(new LaborRelRecordApiResultHandler());
        iApiResultHandlers.add(new PerEduExpApiResultHandler());
        return iApiResultHandlers;
    }

    /**
     * 转换事物变动记录对象参数
     */
    private Map<String, List<Map<String, Object>>> convertChangeRecordDetailResult(Map<String, Object> queryResult) {
        // The remote response must have success true and a list under data.data. Each row is
        // grouped by its entity value, and rows without one are dropped. Any other shape gives an
        // empty map.
        if (CollectionUtils.isEmpty(queryResult)) {
            return Collections.emptyMap();
        }
        Boolean success = MapUtils.getBoolean(queryResult, "success");
        if (success == null || !success) {
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>) queryResult.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> dataMap = (List<Map<String, Object>>) data.get("data");
        if (CollectionUtils.isEmpty(dataMap)) {
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map<String, Object> objectMap : dataMap) {
            String entity = MapUtils.getString(objectMap, "entity");
            if (SWCStringUtils.isEmpty(entity)) {
                continue;
            }
            List<Map<String, Object>> mapList = result.computeIfAbsent(entity, item -> new ArrayList<>(10));
            mapList.add(objectMap);
        }
        return result;
    }

    /**
     * A null or zero record id returns an empty map without calling IHPFSPersonChgService.
     */
    private Map<String, Object> queryChgRecordDetail(Long recordId) {
        if (recordId == null || recordId.longValue() == 0) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>) SWCMServiceUtils.invokeBizService("hr", "hpfs", "IHPFSPersonChgService",
                "getChgInfoDetailByRecordId", new Object[] { recordId });
    }

    /**
     * Same unwrapping as convertChangeRecordDetailResult. Collectors.groupingBy rejects a null
     * key, so a row without an entity value makes this method throw instead of skipping the row.
     */
    public Map<String, List<Map<String, Object>>> queryHrpfChgRecordDetail(Long recordId) {
        Map<String, Object> result = queryChgRecordDetail(recordId);
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyMap();
        }
        Boolean isSuccess = MapUtils.getBoolean(result, "success", Boolean.FALSE);
        if (!isSuccess) {
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>) MapUtils.getMap(result, "data", Collections.emptyMap());
        List<Map<String, Object>> chgList = (List<Map<String, Object>>) MapUtils.getObject(data, "data", Collections.emptyList());
        return chgList.stream().collect(Collectors.groupingBy(item -> MapUtils.getString(item, "entity")));
    }

    /**
     * Holder for the singleton returned by getInstance; it is created when Load is first used.
     */
    private static class Load {
        private static final HPDICollaMsgServiceHelper INSTANCE = new HPDICollaMsgServiceHelper();
    }
}

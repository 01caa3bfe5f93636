/*
 * Turns a received collaboration message into summary verify bills (hpdi_summaryvbill) when its
 * task rule marks collaboration rules for manual verification, then saves those bills and follows
 * them up. generateVerifyBill fetches and converts the subscribed API data, runs the collaboration
 * rules and the task rule's verify range, and, when that check passes, builds unsaved bills
 * grouped by verify number, each paired with its filtered rule-engine results.
 * saveSummaryVerifyBills fills missing ids and runs the save operation with those results
 * attached. createCollaTaskFromVerifyBill builds task-center records from saved bills, skipping
 * apps already covered by enabled tasks. The remaining methods read bill data back for task
 * execution, assemble trigger field values, query salary files through the hsas service and
 * instantiate configured listeners; the single shared instance holds no per-call state.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.DataTransformServiceFactory;
import kd.swc.hpdi.business.service.DynamicObjectDataConvertService;
import kd.swc.hpdi.business.service.IDataConvertService;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 协作消息接收需要核定的处理类
 */
public class CollaMsgVerifyBillHelper {
    
    /**
     *  日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(CollaMsgVerifyBillHelper.class);
    
    /**
     * 单例
     */
    private CollaMsgVerifyBillHelper(){}
    
    /**
     * 静态内部类
     */
    private static class Load {
        /**
         * Holder-class singleton: the JVM initialises Load, and so creates the instance, only on
         * the first getInstance call, and class initialisation runs at most once even with
         * concurrent callers.
         */
        private static final CollaMsgVerifyBillHelper INSTANCE = new CollaMsgVerifyBillHelper();
    }

    /**
     * 获取实例对象
     * @return 单例实例
     */
    public static CollaMsgVerifyBillHelper getInstance() {
        // Every caller shares this one instance; the class keeps no mutable instance fields, so
        // calls from different threads share no data through it.
        return Load.INSTANCE;
    }

    /**
     * 判断任务规则是否需要核定
     * @param taskRule
     * @return
     */
    @Deprecated
    public boolean isNeedVerified(DynamicObject taskRule) {
        // Guards against a null task rule before its entries are read.
        Assert.notNull(taskRule);
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        // A task rule with no entries is treated as needing verification, unlike
        // getTaskVerifyConfig, which returns an empty map for the same input.
        if(CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }

        // Returns true at the first entry flagged ismanualverify; false only when entries exist
        // and none is flagged.
        for(DynamicObject entry: entryEntity) {
            if(entry.getBoolean("ismanualverify")) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * 获取任务规则协作规则核定配置
     * @param taskRule 任务规则
     * @return 任务规则协作规则核定配置，key是协作规则id， value是所在核定组名称
     */
    public Map<Long, String> getTaskVerifyConfig(DynamicObject taskRule){
        // Guards against a null task rule before its entries are read.
        Assert.notNull(taskRule);
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        // No entries means no rule needs verification, so an empty, immutable map is returned.
        if(CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyMap();
        }
        Map<Long, String> result = new HashMap<>(16);
        // Only flagged entries are kept, and a later entry for the same collaboration rule id
        // overwrites an earlier one. For example, entries (rule 11, "G1", flagged), (rule 12,
        // blank, flagged) and (rule 13, "G2", unflagged) give {11: "G1", 12: "$default"}.
        for(DynamicObject entry: entryEntity) {
            if(entry.getBoolean("ismanualverify")) {
                String verifyNumber = entry.getString("verifynumber");
                long crId = entry.getLong("collarule.id");
                if(SWCStringUtils.isEmpty(verifyNumber)) {
                    // A blank verify number falls into the shared "$default" group, the same
                    // fallback calVerifyAppConfig uses, so both methods group rules the same way.
                    verifyNumber = "$default";
                }
                result.put(crId, verifyNumber);
            }
        }
        return result;
    }

    /**
     * 生成核定单
     * @param taskRule 任务规则
     * @param msgReceiveObject 消息接收日志
     * @param msgEntity 核心人力云消息
     * @param bu 业务单元
     * @param executeSeq 执行顺序
     * @return 核定单生成结果
     */
    public Map<String, Object> generateVerifyBill(DynamicObject taskRule
            , DynamicObject msgReceiveObject
            , CoreHRMessageContentEntity msgEntity
            , DynamicObject bu
            , int executeSeq) {
        // 任务规则是否为null
        Assert.notNull(taskRule);
        // 消息接收日志是否为null
        Assert.notNull(msgReceiveObject);
        // 业务单元是否为null
        Assert.notNull(bu);
        // The business unit number is passed to the rule engine and to the verify-range check
        // through getRequestParam.
        String buNumber = bu.getString("number");
        // The message subscription number selects both the API parameters and the API data used
        // below.
        String msgSubNo = msgReceiveObject.getString("msgsubno");
        // 获取订阅接口参数
        Map<String, Object> paramMapByMsgSubNo = SubApiSettingHelper.getInstance()
                .getParamMapByMsgSubNo(msgSubNo);
        // 获取云协作工具类
        HPDICollaMsgServiceHelper collaHelper = HPDICollaMsgServiceHelper.getInstance();
        // 获取业务对象数据
        Map<String, List<Map<String, Object>>> apiResultData = collaHelper.getSubMsgApiData(msgSubNo, msgEntity, paramMapByMsgSubNo);
        // 转换并处理 API 返回的数据
        Map<String, Object> convertedApiResultData =  collaHelper.apiResultProcessing(collaHelper.convertResultData(apiResultData, paramMapByMsgSubNo), msgEntity, (Map<Long, String>)paramMapByMsgSubNo.getOrDefault("apiIdNumberMap", Collections.emptyMap()));
        // Built once and shared by the rule-engine call and the verify-range call, so both see the
        // same message fields.
        Map<String, Object> paramMap = getRequestParam(msgEntity, buNumber);
        // 调用规则引擎
        Map<String, Object> ruleEngineResult = collaHelper.callCollaRule(convertedApiResultData, paramMap, getVerifyCollaRuleIds(taskRule));
        // 调用任务规则的执行范围
        Map<String, Object> taskRuleVerifyRangeResult = collaHelper.getTaskRuleVerifyRangeResult(convertedApiResultData, paramMap, taskRule);
        // 计算是否要生成核定单, 及前置校验
        Map<String, Object> calVerifyResult = TaskRuleHelper.getInstance().isAllVerifyAndExePreError(taskRule, ruleEngineResult, taskRuleVerifyRangeResult);

        // The check result carries success, msg, code and data; data is the set of collaboration
        // rule keys, in the "class#id" form that calVerifyAppConfig compares against, that need
        // verification.
        Boolean success = (Boolean)calVerifyResult.get("success");
        Map<String, Object> result = new HashMap<>(16);
        // On a failed check no bills are built, and the result has only success=false and the
        // check's message, with no data or code.
        if(!success) {
            result.put("success", Boolean.FALSE);
            result.put("msg", calVerifyResult.get("msg"));
            return result;
        }
        // Bundles the inputs convertToVerifyBillData needs; apiResultData is the raw API data, not
        // the converted form passed to the rule engine.
        Map<String, Object> param = new HashMap<>(16);
        param.put("executeSeq", executeSeq);
        param.put("apiResultData", apiResultData);
        param.put("apiIdNumberMap", paramMapByMsgSubNo.get("apiIdNumberMap"));
        param.put("calVerifyResult", calVerifyResult.get("data"));
        // May return fewer bills than there are verify groups, because groups with no matching
        // business apps are skipped.
        List<DynamicObject> verifyBills = convertToVerifyBillData(taskRule, msgReceiveObject, msgEntity, bu, param);

        List<Map<String, Object>> resultDatas = new ArrayList<>(10);
        Set<String> calVerifyResultData = (Set<String>)calVerifyResult.get("data");
        // Each bill is paired with the rule-engine output filtered to the keys needing
        // verification; the filter gets the same inputs for every bill, so all bills from one
        // message carry equal rule-engine data.
        for(DynamicObject verifyBill: verifyBills) {
            Map<String, Object> resultData = new HashMap<>(16);
            resultData.put("verifyBill", verifyBill);
            resultData.put("ruleEngineData", calRuleEnginResultData((Map<String, Object>)ruleEngineResult.get("data"), calVerifyResultData));
            resultDatas.add(resultData);
        }
        result.put("data", resultDatas);
        // The code from the verify check is passed through unchanged for the caller.
        String resultCode = (String)calVerifyResult.get("code");
        result.put("code", resultCode);
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * 计算配置自动执行的协作规则结果集
     * @param data 规则引擎执行结果
     * @param calVerifyResultData 需要计算的协作规则字符串
     * @return 需要计算的规则引擎结果集
     */
    private Map<String ,Object> calRuleEnginResultData(Map<String ,Object> data, Set<String> calVerifyResultData) {
        // Logs both inputs so the filtering can be traced.
        LOGGER.info("[colla] calRuleEnginResultData data={},calVerifyResultData={}", data, calVerifyResultData);
        // Null or empty engine data is returned as is, so the caller may receive null here.
        if(CollectionUtils.isEmpty(data)) {
            return data;
        }

        Map<String ,Object> result = new HashMap<>(16);
        // Keeps only entries whose key is in the verify set. For example, data {"A#1": r1, "B#2":
        // r2} with set {"A#1"} gives {"A#1": r1}.
        data.forEach((key, value) -> {
            if(calVerifyResultData.contains(key)) {
                result.put(key, value);
            }
        });
        LOGGER.info("[colla] calRuleEnginResultData result={}", result);
        return result;
    }

    /**
     * 获取规则引擎需要的参数
     * @param msgEntity
     * @param buNumber
     * @return
     */
    private static HashMap<String, Object> getRequestParam(CoreHRMessageContentEntity msgEntity, String buNumber) {
        // Message fields and the business unit number are passed to the rule engine and the
        // verify-range check under these exact keys, including the whole message as a map.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("isInbound", msgEntity.getInbound());
        paramMap.put("flowType", msgEntity.getFlowType());
        paramMap.put("buNumber", buNumber);
        paramMap.put("effectTime", msgEntity.getEffectTime());
        paramMap.put("msgEntity", msgEntity.toMap());
        return paramMap;
    }

    /**
     * 收集任务规则激活的协作应用需要核定的协作规则
     * @param taskRule 任务规则
     * @return 需要核定的协作规则
     */
    private List<Map<String, Object>> getVerifyCollaRuleIds(DynamicObject taskRule) {
        // A null task rule yields an empty list, so the rule engine is called with no rules.
        if(taskRule == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        // One map per flagged entry; an entry with a blank rule type or a zero rule id still
        // yields a map, but an empty one, so the list length equals the number of flagged entries.
        // For example, two flagged entries, one missing its type, give [{collaRuleId,
        // collaRuleClass}, {}].
        return entryEntity.stream().filter(item -> item.getBoolean("ismanualverify"))
                .map(item -> {
                    long crId = item.getLong("collarule.id");
                    String crClass = item.getString("collaruletype");
                    Map<String, Object> tempMap = new HashMap<>(16);
                    if(SWCStringUtils.isEmpty(crClass) || crId == 0) {
                        return tempMap;
                    }
                    tempMap.put("collaRuleId", crId);
                    tempMap.put("collaRuleClass", crClass);
                    return tempMap;
                }).collect(Collectors.toList());
    }

    /**
     * 获取汇总核定单的工资项明细
     * @param taskRule 任务规则
     * @param summaryVerifyBill 汇总核定单
     * @param verifyIds 协作规则标识
     * @return 汇总核定单的工资项明细
     */
    private static DynamicObjectCollection getPayRollActgV(DynamicObject taskRule, DynamicObject summaryVerifyBill, Set<String> verifyIds) {
        // Appends rows to the bill's own collaruleventry collection and returns that same
        // collection, which the caller then sets back on the bill.
        DynamicObjectCollection payRollActgV = summaryVerifyBill.getDynamicObjectCollection("collaruleventry");
        // With no verify keys the collection is returned untouched.
        if(CollectionUtils.isEmpty(verifyIds)) {
            return payRollActgV;
        }
        // Matches task rule entries by rule type, separator and rule id, so the keys in verifyIds
        // must use the same format; the matched entries' collaboration rule objects become the new
        // rows.
        List<DynamicObject> collaRules = taskRule.getDynamicObjectCollection("entryentity").stream()
                .filter(item -> verifyIds.contains(item.getString("collaruletype") +
                        PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + item.getLong("collarule.id")))
                .map(item -> item.getDynamicObject("collarule")).collect(Collectors.toList());
        // No matching entry means no rows are added.
        if(CollectionUtils.isEmpty(collaRules)) {
            return payRollActgV;
        }

        for(DynamicObject dynamicObject : collaRules) {
            // Creates an empty row of the bill's collaruleventry entry for each matched rule;
            // collarulevclass stores the rule object's entity name, so each row records which
            // entity its rule belongs to.
            DynamicObject entry = new SWCDataServiceHelper(summaryVerifyBill.getDynamicObjectType().getName())
                    .generateEmptyEntryDynamicObject(summaryVerifyBill, "collaruleventry");
            entry.set("collarulevclass", dynamicObject.getDataEntityType().getName());
            entry.set("collarulev", dynamicObject);
            payRollActgV.add(entry);
        }

        return payRollActgV;
    }
    
    /**
     * Builds one unsaved hpdi_summaryvbill object for each verify group from calVerifyAppConfig,
     * filling it from the message, the receive log, the person and depemp data, the business unit
     * and the task rule. It throws KDBizException when the person or depemp cannot be found, and
     * it skips any group whose business apps resolve to nothing, so the list can be shorter than
     * the group count or empty.
     */
    private List<DynamicObject> convertToVerifyBillData(DynamicObject taskRule
            , DynamicObject msgReceiveObject
            , CoreHRMessageContentEntity msgEntity
            , DynamicObject bu
            , Map<String, Object> param) {
        // generateVerifyBill stores an int here, which arrives boxed as Integer.
        Integer executeSeq = (Integer)param.get("executeSeq");
        
        Map<Long, String> apiIdNumberMap = (Map<Long, String>) param.get("apiIdNumberMap");
        Map<String, List<Map<String, Object>>> apiResultData = (Map<String, List<Map<String, Object>>>) param.get("apiResultData");

        // 获取自然人
        HPDICollaMsgServiceHelper instance = HPDICollaMsgServiceHelper.getInstance();
        // Person and depemp are looked up in the API data already fetched, using the API
        // id-to-number map from the subscription settings.
        Map<String, Object> person = instance.getPerson(msgEntity.getPersonId(), apiResultData, apiIdNumberMap);
        // 获取组织人员
        Map<String, Object> depEmp = instance.getDepemp(msgEntity.getDepempId(), apiResultData, apiIdNumberMap);
        // A missing person or depemp aborts the whole call with an exception, so no bill is built
        // for any group.
        if(CollectionUtils.isEmpty(person) || CollectionUtils.isEmpty(depEmp)) {
            throw new KDBizException(ResManager.loadKDString("创建核定单时，未查找到关联的自然人、组织人数据。", "CollaMsgVerifyBillHelper_1", "swc-hpdi-business"));
        }
        
        // 创建核定单
        HPDICloudCollaHelper collaHelper = HPDICloudCollaHelper.getInstance();
        // A missing verify set defaults to empty, which makes calVerifyAppConfig return no groups
        // and this method return an empty list.
        Set<String> calVerifyResult = (Set<String>) MapUtils.getObject(param, "calVerifyResult", Collections.emptySet());
        List<Map<String, Object>> verifyAppConfigs = calVerifyAppConfig(taskRule, calVerifyResult);
        List<DynamicObject> result = new ArrayList<>(10);
        // The task rule's entity name decides org versus morg below and is also stored on the bill
        // and mapped to the task class.
        String taskArrangeClass = taskRule.getDataEntityType().getName();
        // The task rule's source version id is stored in taskarrangev;
        // createCollaTaskFromVerifyBill later reads it back as taskarrangev.id.
        long sourceVid = taskRule.getLong("sourcevid");
        for(Map<String, Object> verifyAppConfig: verifyAppConfigs) {
            // A new helper and a new empty bill are created for each group, so bills share no
            // objects.
            SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_summaryvbill");
            DynamicObject summaryVerifyBill = orm.generateEmptyDynamicObject();
            // The id is assigned now, so saveSummaryVerifyBills leaves it as is, because it only
            // fills ids that are zero.
            summaryVerifyBill.set("id", ORM.create().genLongId("hpdi_summaryvbill"));
            // 审核状态
            summaryVerifyBill.set("auditstatus", "A");
            // 单据名称
            summaryVerifyBill.set("name"
                    , ResManager.loadKDString("{0}核定单", "CollaMsgVerifyBillHelper_2", "swc-hpdi-business"
                            , new Object[] {msgReceiveObject.getString("name") }));
            // 自然人（冗余）
            summaryVerifyBill.set("personname", person.get("name"));
            // 工号（冗余）
            summaryVerifyBill.set("empno", person.get("number"));
            // 单据状态
            summaryVerifyBill.set("billstatus", "A");
            // 组织团队
            summaryVerifyBill.set("orgteam", depEmp.get("adminorg_id"));
            // 任职岗位
            summaryVerifyBill.set("dutyworkrole", depEmp.get("dutyworkroles_id"));
            // 变动时间
            summaryVerifyBill.set("changetime", msgEntity.getEffectTime());
            // 流程类型
            summaryVerifyBill.set("flowtype", msgEntity.getFlowType());
            // 消息接收日志
            summaryVerifyBill.set("orgmsgrecvcenter", msgReceiveObject.getPkValue());
            
            // 业务单元
            if("hpdi_taskrule".equalsIgnoreCase(taskArrangeClass)){
                // Only the entity hpdi_taskrule sets org; any other task rule entity sets morg
                // instead.
                summaryVerifyBill.set("org", bu); 
            }else {
                summaryVerifyBill.set("morg", bu);
            }
            // 任务规则（冗余）
            summaryVerifyBill.set("taskarrangeclass", taskArrangeClass);
            // The whole task rule object is stored, and createCollaTaskFromVerifyBill later reads
            // it back as taskarrange.id.
            summaryVerifyBill.set("taskarrange", taskRule);
            // 任务规则版本
            summaryVerifyBill.set("taskarrangev", sourceVid);
            // 核定工资项
            Set<String> collaRuleSet = (Set<String>) MapUtils.getObject(verifyAppConfig, "collaRuleSet", Collections.emptySet());
            // Adds one rule row for each collaboration rule key in this group; a group with no
            // keys keeps the empty collection.
            summaryVerifyBill.set("collaruleventry", getPayRollActgV(taskRule, summaryVerifyBill, collaRuleSet));
            // 操作（冗余）
            summaryVerifyBill.set("action", msgReceiveObject.get("msgaction"));

            // The group's business apps, one per flagged rule in the group, possibly repeated.
            List<DynamicObject> bizAppObjectList = (List<DynamicObject>) MapUtils.getObject(verifyAppConfig, "bizAppObjectList", Collections.emptyList());

            // Narrows the group's apps by the bill's flow type and action type; both values are
            // read back from fields set just above.
            List<DynamicObject> bizAppList = collaHelper.getBizAppList(summaryVerifyBill.getString("flowtype")
                    , summaryVerifyBill.getLong("action.actiontype.id")
                    , bizAppObjectList);
            // An empty app list drops the group, and the id generated for it is simply discarded.
            if(CollectionUtils.isEmpty(bizAppList)) {
                continue;
            }
            // 核定应用
            setVerifyApp(summaryVerifyBill, bizAppList);

            // 协作任务类型（冗余）
            summaryVerifyBill.set("collataskclass", HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(taskArrangeClass));
            // 自然人ID
            summaryVerifyBill.set("person", msgEntity.getPersonVId());
            // 雇佣ID
            summaryVerifyBill.set("employee", msgEntity.getEmployeeVId());
            // 组织人员ID
            summaryVerifyBill.set("depemp", msgEntity.getDepempVId());
            // 人员ID
            summaryVerifyBill.set("cmpemp", msgEntity.getComempVId());
            
            // The execution order and the current user are stamped last, on every bill kept.
            summaryVerifyBill.set("executeseq", executeSeq);
            summaryVerifyBill.set("creator", RequestContext.get().getCurrUserId());
            result.add(summaryVerifyBill);
        }
        return result;
    }
    
    /**
     *  设置汇总核定单核定应用
     * @param summaryVerifyBill 汇总核定单数据包
     * @param bizAppObjectList 核定应用数据包
     */
    private void setVerifyApp(DynamicObject summaryVerifyBill , List<DynamicObject> bizAppObjectList) {
        // A null bill or an empty app list leaves the bill unchanged.
        if (summaryVerifyBill == null || CollectionUtils.isEmpty(bizAppObjectList)){
            return;
        }
        // 增加核定应用项
        DynamicObjectCollection collaApp = summaryVerifyBill.getDynamicObjectCollection("verifyapp");
        Set<String> appSet = new HashSet<>(16);
        for (DynamicObject bizApp : bizAppObjectList) {
            // 编码重复的应用跳过
            if (!appSet.add(bizApp.getString("number"))) {
                continue;
            }
            // Each row is built from the verifyapp collection's own row type, so it fits that
            // entry before being added.
            DynamicObjectType dynamicObjectType = collaApp.getDynamicObjectType();
            DynamicObject subObject = new DynamicObject(dynamicObjectType);
            subObject.set("fbasedataid", bizApp);
            collaApp.add(subObject);
        }
    }
    
    /**
     * 汇总核定表核定单中的核定组配置
     * @param taskRule 任务规则
     * @return 汇总核定表核定单中的核定组配置
     */
    private List<Map<String, Object>> calVerifyAppConfig(DynamicObject taskRule, Set<String> calVerifyResult){
        // Groups the task rule's flagged collaboration rules by verify number, keeping only rules
        // found in the database and present in the verify set; a null rule or no entries gives an
        // empty list.
        if(taskRule == null) {
            return Collections.emptyList();
        }
        
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }

        Map<String, Set<Long>> param = new HashMap<>(16);
        // The first pass gathers rule ids per rule type from every entry with a type and a
        // non-zero id, flagged or not, so all rule objects can be loaded in one call.
        for(DynamicObject dynamicObject: entryEntity) {
            String crClass = dynamicObject.getString("collaruletype");
            long crId = dynamicObject.getLong("collarule.id");
            if(SWCStringUtils.isEmpty(crClass) || crId == 0) {
                continue;
            }
            Set<Long> tempIds = param.computeIfAbsent(crClass, item -> new HashSet<>(16));
            tempIds.add(crId);
        }

        // The table is keyed by rule type and rule id, so the second pass can look up each entry's
        // rule object.
        Table<String, Long, DynamicObject> crObjectTable = HPDICloudCollaHelper.getInstance()
                .queryMultiClassObject(param);
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for(DynamicObject entry : entryEntity) {
            // The second pass keeps only flagged entries.
            if(!entry.getBoolean("ismanualverify")) {
                continue;
            }
            String crClass = entry.getString("collaruletype");
            long crId = entry.getLong("collarule.id");
            DynamicObject cr = crObjectTable.get(crClass, crId);
            // Entries whose rule object was not loaded are skipped.
            if(cr == null) {
                continue;
            }
            // Entries whose "class#id" key is not in the verify set are skipped, so only rules
            // that the check selected produce bills.
            if(!calVerifyResult.contains(crClass + "#" + crId)) {
                continue;
            }
            // The group's business app comes from the rule's payroll template, and every kept rule
            // adds one, so the list can repeat the same app.
            DynamicObject bizApp = cr.getDynamicObject("payrollactgtpl.bizapp");
            String verifyNumber = entry.getString("verifynumber");
            if (SWCStringUtils.isEmpty(verifyNumber)) {
                verifyNumber = "$default";
            }
            // Groups by verify number, with blank numbers going to "$default". For example, kept
            // entries A#1 in G1, B#2 with a blank number and C#3 in G1 give G1 = {apps [a1, a3],
            // rules {A#1, C#3}} and $default = {apps [a2], rules {B#2}}.
            Map<String, Object> tempMap = result.computeIfAbsent(verifyNumber, item-> new HashMap<>(16));
            
            List<DynamicObject> bizAppObjectList = (List<DynamicObject>) tempMap.computeIfAbsent("bizAppObjectList", item -> new ArrayList<>(10));
            bizAppObjectList.add(bizApp);
            Set<String> collaRuleSet = (Set<String>) tempMap.computeIfAbsent("collaRuleSet", item -> new HashSet<>(10));
            collaRuleSet.add(crClass + "#" + crId);
        }
        // Each group map is given its own verifyNumber key; the list order follows HashMap
        // iteration, so the order of groups, and therefore of bills, is not fixed.
        return result.entrySet().stream().map(item -> {
            Map<String, Object> value = item.getValue();
            value.put("verifyNumber", item.getKey());
            return value;
        }).collect(Collectors.toList());
    }

    /**
     * 调用汇总核定单保存操作
     * @param verifyBills
     * @param ruleEngineResults
     * @return
     */
    private OperationResult invokeVerifyBillSaveOp(List<DynamicObject> verifyBills
            , Map<Long, Map<String, Map<String, Object>>> ruleEngineResults) {
        
        // 放入规则引擎结果
        OperateOption operateOption = OperateOption.create();
        // Rule-engine results travel to the save operation only as this Base64-serialised option
        // variable, so the save logic must read ruleEngineResults from the option.
        operateOption.setVariableValue("ruleEngineResults", SerializationUtils.serializeToBase64(ruleEngineResults));
        // 调用保存
        return OperationServiceHelper.executeOperate("save", "hpdi_summaryvbill"
                , verifyBills.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * 保存汇总核定单数据
     * @param verifyBills 核定单数据
     */
    public void saveSummaryVerifyBills(List<Map<String, Object>> verifyBills) {
        // The input is logged as JSON first; a serialisation IOException becomes a
        // RuntimeException, which aborts the save even though only logging failed.
        try {
            LOGGER.info("[colla] saveSummaryVerifyBills verifyBills = {}", SWCJSONUtils.toString(verifyBills));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Logging runs before this check, so even an empty call is logged; an empty list saves
        // nothing.
        if(CollectionUtils.isEmpty(verifyBills)) {
            return;
        }
        
        Map<Long, Map<String, Map<String, Object>>> opData = new HashMap<>(verifyBills.size());
        List<DynamicObject> verifyBillList = new ArrayList<>(verifyBills.size());
        // One id is reserved per input bill, and ids[i] is used only when bill i has id 0; bills
        // from convertToVerifyBillData already carry ids, so their slots go unused.
        long[] ids = ORM.create().genLongIds("hpdi_summaryvbill", verifyBills.size());
        for(int i =0; i < verifyBills.size();i++) {
            Map<String, Object> verifyBillMap = verifyBills.get(i);
            DynamicObject tempBill = (DynamicObject) verifyBillMap.get("verifyBill");
            Set<String> appSet = tempBill.getDynamicObjectCollection("verifyapp")
                    .stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.toSet());
            long billId = tempBill.getLong("id");
            if(billId == 0) {
                billId = ids[i];
                tempBill.set("id", billId);
            }
            // Rule-engine data is keyed by the bill's final id, so the save operation can match
            // results to each bill; two bills with the same id would keep only the later data.
            Map<String, Map<String, Object>> ruleEngineData = (Map<String, Map<String, Object>>) verifyBillMap.get("ruleEngineData");
            opData.put(billId, ruleEngineData);
            
            verifyBillList.add(tempBill);
        }

        // 保存
        OperationResult operationResult = invokeVerifyBillSaveOp(verifyBillList, opData);

        // On success nothing is returned; every failure surfaces as the exception below.
        if(operationResult.isSuccess()) {
            return;
        }
        List<IOperateInfo> errorInfo = operationResult.getAllErrorOrValidateInfo();
        String message = operationResult.getMessage();
        StringBuilder msg = new StringBuilder();
        // The individual error messages, joined with line separators in list order, are used only
        // when the overall message is blank.
        if(!CollectionUtils.isEmpty(errorInfo) && SWCStringUtils.isEmpty(message)) {
            msg.append(errorInfo.parallelStream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator())));
        }
        // A non-blank overall message is used instead; since the joined details are only built
        // when it is blank, the thrown text holds one or the other, and it is empty when both are
        // blank.
        if(SWCStringUtils.isNotEmpty(message)) {
            if(SWCStringUtils.isNotEmpty(msg.toString())) {
                msg.append(System.lineSeparator());
            }
            msg.append(message);
        }
        throw new KDBizException(msg.toString());
    }

    /**
     * 创建协作任务中心
     * @param sumVerifyBills 汇总核定单
     * @return 协作任务操作结果
     */
    public CollaResultEntity<String> createCollaTaskFromVerifyBill(DynamicObject[] sumVerifyBills) {
        // Null or empty input counts as success with no data.
        if(sumVerifyBills == null || sumVerifyBills.length == 0) {
            return new CollaResultEntity<String>().success(null);
        }
        // 收集任务规则
        Map<String, Set<Long>> taskArrangeIdMap = new HashMap<>(16);
        // Collects both the task rule version id and the task rule id under the same rule class,
        // so one query loads both kinds of object.
        for(DynamicObject sumVerifyBill: sumVerifyBills) {
            String ruleClass = sumVerifyBill.getString("taskarrangeclass");
            // Bills without a task rule class are left out of the query and, below, get no task.
            if(SWCStringUtils.isEmpty(ruleClass)) {
                continue;
            }
            
            long vid = sumVerifyBill.getLong("taskarrangev.id");
            if(0 != vid) {
                Set<Long> ids =taskArrangeIdMap.computeIfAbsent(ruleClass, item -> new HashSet<>(16));
                ids.add(vid);
            }

            long id = sumVerifyBill.getLong("taskarrange.id");
            if(0 != id) {
                Set<Long> ids =taskArrangeIdMap.computeIfAbsent(ruleClass, item -> new HashSet<>(16));
                ids.add(id);
            }
        }

        // The table is keyed by rule class and id, holding task rules and their versions together.
        Table<String, Long, DynamicObject> taskArrangeTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(taskArrangeIdMap);
        TaskCenterCreateAsyncHelper taskCenterCreateAsyncHelper = TaskCenterCreateAsyncHelper.getInstance();
        List<DynamicObject> taskCenters = new ArrayList<>(sumVerifyBills.length);
        // For each bill id, the app numbers already covered by enabled, linked collaboration
        // tasks.
        Map<Long, Set<String>> blackAppNumberSetMap = getExistAppMap(sumVerifyBills);
        for(int i = 0; i < sumVerifyBills.length; i++) {
            DynamicObject bill  = sumVerifyBills[i];
            String taskArrangeClass = bill.getString("taskarrangeclass");
            // Bills with no class, no task rule id or no loaded task rule are skipped without
            // error.
            if(SWCStringUtils.isEmpty(taskArrangeClass)) {
                continue;
            }

            long taskArrangeId = bill.getLong("taskarrange.id");
            if(taskArrangeId == 0) {
                continue;
            }

            DynamicObject taskArrange = taskArrangeTable.get(taskArrangeClass, taskArrangeId);
            if(taskArrange == null) {
                continue;
            }
            
            Map<String, Object> fieldDataMap = new HashMap<>(16);
            // Every task built here is marked as automatically executed.
            fieldDataMap.put("executeType", "auto");
            fieldDataMap.put("executeSeq", bill.getInt("executeseq"));
            fieldDataMap.put("changeTime", bill.getDate("changetime"));
            fieldDataMap.put("flowType", bill.get("flowtype"));

            fieldDataMap.put("orgTeam", bill.get("orgteam"));
            fieldDataMap.put("dutyWorkRole", bill.get("dutyworkrole"));
            // 任务规则版本
            long taskArrangeVid = bill.getLong("taskarrangev.id");
            
            // The bill stores versioned person objects, and boid supplies the stable business id
            // of each one.
            fieldDataMap.put("employeeId", bill.getLong("employee.boid"));
            fieldDataMap.put("personId", bill.getLong("person.boid"));
            fieldDataMap.put("depempId", bill.getLong("depemp.boid"));
            fieldDataMap.put("cmpempId", bill.getLong("cmpemp.boid"));

            fieldDataMap.put("taskArrange", taskArrange);
            // With no version id the task rule itself serves as its version; otherwise the version
            // comes from the table and may be null if it was not loaded.
            fieldDataMap.put("taskArrangeV", taskArrangeVid == 0 ? taskArrange : taskArrangeTable.get(taskArrangeClass, taskArrangeVid));
            fieldDataMap.put("msgReceiveLog", bill.get("orgmsgrecvcenter"));
            // 业务单元取任务规则的创建组织
            fieldDataMap.put("bu", taskArrange.get("createorg"));
            
            fieldDataMap.put("verifyBill", bill);
            // The bill's verify app numbers are passed along with the apps already covered, which
            // default to an empty set for bills with no linked enabled tasks.
            Set<String> appNumberSet = bill.getDynamicObjectCollection("verifyapp").stream()
                    .map(item -> item.getString("fbasedataid.number")).collect(Collectors.toSet());
            fieldDataMap.put("appNumberSet", appNumberSet);
            fieldDataMap.put("blackAppNumberSet", MapUtils.getObject(blackAppNumberSetMap, bill.getLong("id"), Collections.emptySet()));
            // One bill can produce several task-center records, and all of them are collected.
            List<DynamicObject> taskCenter = taskCenterCreateAsyncHelper.generateTaskCenter(fieldDataMap);
            
            taskCenters.addAll(taskCenter);
        }

        // When no bill produced a record, the result is success with no data and nothing is saved.
        if(CollectionUtils.isEmpty(taskCenters)) {
            return new CollaResultEntity<String>().success(null);
        }

        // All records are saved together, and that call's result is returned.
        return taskCenterCreateAsyncHelper.saveTaskManagement(taskCenters);
    }

    /**
     * 收集已经同步且启用的协作任务中的应用
     * @param sumVerifyBills 汇总核定单
     * @return 已经同步的协作任务的黑名单
     */
    private Map<Long, Set<String>> getExistAppMap(DynamicObject[] sumVerifyBills) {
        // The task class picks the link field: hpdi_collatask uses mulcollatask and any other
        // class uses multaskcenter; linked task ids are grouped by class so they load in one call.
        Map<String,Set<Long>> ctClassIdMap = new HashMap<>(16);
        for(DynamicObject dataEntity: sumVerifyBills) {
            String ctClass = dataEntity.getString("collataskclass");
            // 协作任务
            DynamicObjectCollection ctObjectList = dataEntity.getDynamicObjectCollection("hpdi_collatask"
                    .equalsIgnoreCase(ctClass) ? "mulcollatask" : "multaskcenter");
            if (CollectionUtils.isEmpty(ctObjectList)) {
                continue;
            }
            Set<Long> idSet = ctClassIdMap.computeIfAbsent(ctClass, item -> new HashSet<>(16));
            idSet.addAll(ctObjectList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet()));
        }
        // Loads every linked task so that each one's enabled flag and apps can be checked.
        Table<String, Long, DynamicObject> ctTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(ctClassIdMap);

        Map<Long, Set<String>> existTaskAppMap = new HashMap<>(16);
        for(DynamicObject dataEntity: sumVerifyBills) {
            DynamicObjectCollection verifyApps = dataEntity.getDynamicObjectCollection("verifyapp");
            Set<String> currentVerifyAppSet = verifyApps.stream().map(item -> item.getString("fbasedataid.number")).collect(Collectors.toSet());
            String ctClass = dataEntity.getString("collataskclass");
            // 协作任务
            DynamicObjectCollection ctObjectList = dataEntity.getDynamicObjectCollection("hpdi_collatask"
                    .equalsIgnoreCase(ctClass) ? "mulcollatask" : "multaskcenter");
            // Bills with no linked tasks get no map entry, and the caller falls back to an empty
            // set for them.
            if (CollectionUtils.isEmpty(ctObjectList)) {
                continue;
            }
            Set<String> existTaskAppSet = new HashSet<>(16);
            for(DynamicObject collaTask: ctObjectList) {
                long crId = collaTask.getLong("fbasedataid.id");
                DynamicObject taskCenter = ctTable.get(ctClass, crId);
                // Only tasks loaded with enable equal to "1" add their apps; missing or disabled
                // tasks are ignored.
                if(taskCenter == null || !"1".equalsIgnoreCase(taskCenter.getString("enable"))) {
                    continue;
                }
                existTaskAppSet.addAll(taskCenter.getDynamicObjectCollection("collaapp").stream()
                        .map(item -> item.getString("fbasedataid.number")).collect(Collectors.toSet()));
            }
            // A bill whose linked tasks are all disabled still gets an entry, holding an empty
            // set.
            existTaskAppMap.put(dataEntity.getLong("id"), existTaskAppSet);
        }
        return existTaskAppMap;
    }
    
    /**
     * 后续任务，获取所有执行的核定单数据
     * @param taskCenterId 任务中心ID
     * @return 当前任务中心的核定单的业务数据
     */
    public Map<String, Object> getAllVerifyBillDataForTaskExecute(long taskCenterId){
        // Related verify bill data is keyed by app, and each value carries formId and dataObject.
        Map<String, Map<String, Object>> allRelVerifyBillData = VerifyBillDataService.getInstance().getAllRelVerifyBillByTaskId(taskCenterId);
        if(CollectionUtils.isEmpty(allRelVerifyBillData)) {
            // Returns null, not an empty map, when the task has no related bills or no trigger
            // data can be found.
            return null;
        }
        // 业务数据
        Map<Long, DynamicObject> triggers = getTriggers(allRelVerifyBillData);
        if(triggers == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(16);
        // The result mixes two kinds of entries: entity numbers mapped to lists of rebuilt
        // objects, and field keys mapped to raw string values.
        allRelVerifyBillData.forEach((app, data) -> {
            String formId = (String)data.get("formId");
            // 汇总核定表跳过
            if("hpdi_summaryvbill".equalsIgnoreCase(formId)) {
                return ;
            }
            DynamicObject verifyBill = (DynamicObject)data.get("dataObject");
            if(verifyBill == null) {
                return;
            }
            DynamicObjectCollection entryEntity = verifyBill.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // Each entry with a business object yields one new empty object of that entity, added
            // to the result even when it has no field rows.
            for(DynamicObject entry : entryEntity) {
                long trigger = entry.getLong("triggercolla.id");
                String bizObject = entry.getString("bizobject.id");
                
                if(SWCStringUtils.isEmpty(bizObject)) {
                    continue;
                }
                // The entity metadata supplies the properties that decide how each stored string
                // value is converted.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject);
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                
                DynamicObject triggerObject = triggers.get(trigger);
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                // 核定单业务对象数据DynamicObject
                SWCDataServiceHelper orm = new SWCDataServiceHelper(bizObject);
                DynamicObject ruleObject = orm.generateEmptyDynamicObject();
                // 添加到返回集合
                List<DynamicObject> ruleObjects = (List<DynamicObject>)result.get(bizObject);
                if(ruleObjects == null) {
                    ruleObjects = new ArrayList<>();
                    result.put(bizObject, ruleObjects);
                }
                ruleObjects.add(ruleObject);
                
                if(CollectionUtils.isEmpty(subEntryEntity)) {
                    continue;
                }
                for(DynamicObject subEntry: subEntryEntity) {
                    String fieldNumber = subEntry.getString("fieldnumber");
                    String fieldValue = subEntry.getString("fieldvalue");
                    IDataEntityProperty property = properties.get(fieldNumber);
                    // A field the entity does not define is stored at top level, prefixed with the
                    // entity number unless it already starts with it. For example, entity "obj"
                    // with field "fld" gives "obj_fld", while field "objfld" stays "objfld".
                    if(property == null) {
                        result.put(fieldNumber.startsWith(bizObject) ? fieldNumber : bizObject + "_" + fieldNumber, fieldValue);
                        continue;
                    }
                    if(!properties.containsKey(fieldNumber)) {
                        continue;
                    }
                    // The converter is chosen by the property's type name.
                    IDataConvertService service = DataTransformServiceFactory.getService(property.getPropertyType().getTypeName());
                    DynamicProperty prop = dataEntityType.getProperty(fieldNumber);
                    // Basedata fields are converted with the referenced entity's id, so the stored
                    // value becomes the referenced object.
                    if(service instanceof DynamicObjectDataConvertService && prop instanceof BasedataProp) {
                        ruleObject.set(fieldNumber, service.convert(((BasedataProp) prop).getBaseEntityId(), fieldValue));
                        continue;
                        
                    }
                    // Without a converter the raw string is set as is.
                    if(service == null) {
                        ruleObject.set(fieldNumber, fieldValue);
                        continue;
                    }
                    ruleObject.set(fieldNumber, service.convert(fieldValue));
                }
            }
        });
        
        return result;
    }
    
    /**
     * Gathers trigger ids from every related bill, the summary bill included, and loads the
     * trigger data in one query; returns null when nothing is found, which makes the caller return
     * null.
     */
    private static Map<Long, DynamicObject> getTriggers(Map<String, Map<String, Object>> allRelVerifyBillData) {
        List<Long> allTrigger = new ArrayList<>(16);
        allRelVerifyBillData.forEach((app, data) ->{
            DynamicObject dataObject = (DynamicObject)data.get("dataObject");
            if(dataObject == null) {
                return ;
            }
            List<Long> tempTriggerIds = dataObject.getDynamicObjectCollection("entryentity").stream()
                    .map(item -> item.getLong("triggercolla.id")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(tempTriggerIds)){
                allTrigger.addAll(tempTriggerIds);
            }
        });
        List<DynamicObject> triggerDataList = DataSyncMsgHelper.getInstance().queryCollaTriggerData(allTrigger);
        if(CollectionUtils.isEmpty(triggerDataList)) {
            return null;
        }
        // Indexes the triggers by id for lookup.
        return triggerDataList.stream().collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
    }

    /**
     * 获取字段的值
     * @param ruleEngineResults 规则引擎结果
     * @return 规则引擎执行结果
     */
    public Map<Long, Map<Long, Map<String, Object>>> getBillFieldValues(Map<Long, Map<String, Object>> ruleEngineResults) {
        // Input maps bill id to rule key to rule result; null or empty input gives an empty map.
        if(CollectionUtils.isEmpty(ruleEngineResults)) {
            return Collections.emptyMap();
        }

        List<String> collaRuleIds = new ArrayList<>(10);
        // Rule keys are collected from every bill, so the same key can appear more than once.
        ruleEngineResults.forEach((billId, ruleEngineDataList) -> {
            if(CollectionUtils.isEmpty(ruleEngineDataList)) {
                return;
            }
            ruleEngineDataList.forEach((collaRuleId, ruleResult) -> {
                collaRuleIds.add(collaRuleId);
            });
        });

        if(CollectionUtils.isEmpty(collaRuleIds)) {
            return Collections.emptyMap();
        }
        // No collaboration rule found for the keys is treated as a configuration error.
        List<DynamicObject> collaRules = DataSyncMsgHelper.getInstance().queryCollaRuleData(collaRuleIds);
        if(CollectionUtils.isEmpty(collaRules)) {
            throw new KDBizException(ResManager.loadKDString("未找到关联的协作规则，请检查协作规则配置。", "CollaMsgVerifyBillHelper_5", "swc-hpdi-business"));
        }
        // Maps each rule id to the non-zero trigger ids reached through its entries' payroll
        // items; when the query returns the same rule twice, the first copy is kept.
        Map<Long,Set<Long>> triggerIds = collaRules.stream()
                .collect(Collectors.toMap(collRule -> collRule.getLong("id"),
                collRule -> collRule.getDynamicObjectCollection("entryentity").stream()
                        .map(item -> item.getDynamicObject("payrollact"))
                        .flatMap(item -> item.getDynamicObjectCollection("entryentity").stream())
                        .map(item -> item.getLong("triggercolla.id"))
                        .filter(triggerId -> triggerId != 0)
                        .collect(Collectors.toSet()), (k1, k2) -> k1));

        List<Long> allTrigger = new ArrayList<>(16);
        triggerIds.forEach((key, value) -> {
            if(!CollectionUtils.isEmpty(value)){
                allTrigger.addAll(value);
            }
        });

        // Loads all those triggers from hsbs_triggercolla; a false success flag raises an error
        // asking to check the rule configuration.
        Map<String, Object> triggerResult = HPDICloudCollaHelper.getInstance().queryCollaDataByIds("hsbs_triggercolla"
                , allTrigger, Boolean.FALSE);
        if(! (Boolean)triggerResult.get("success")) {
            throw new KDBizException(ResManager.loadKDString("未找到关联的协作操作，请检查协作规则配置。", "CollaMsgVerifyBillHelper_4", "swc-hpdi-business"));
        }
        List<DynamicObject> triggerDataList = (List<DynamicObject>)triggerResult.get("data");
        
        // 符合条件的触发器
        Map<Long, DynamicObject> mustFieldMapData = triggerDataList.stream()
                .filter(item -> !item.getBoolean("ismustfieldmapping"))
                .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));

        return getFinalDataMap(ruleEngineResults, triggerIds, mustFieldMapData);
    }

    /**
     * 获取装配值
     * @param ruleEngineResults 规则引擎结果
     * @param triggerIds 触发器Id
     * @param mustFieldMapData 无需必填字段映射的触发器
     * @return 装配值
     */
    private Map<Long, Map<Long, Map<String, Object>>> getFinalDataMap(Map<Long, Map<String, Object>> ruleEngineResults
            , Map<Long, Set<Long>> triggerIds
            , Map<Long, DynamicObject> mustFieldMapData) {

        // Builds, per bill and per trigger, the values a task card needs, using only triggers that
        // passed the filter; null or empty input gives an empty map.
        if(CollectionUtils.isEmpty(ruleEngineResults)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, Map<String, Object>>> finalDataMap = new HashMap<>(16);
        ruleEngineResults.forEach((billId, collaRuleResult) -> {
            if(CollectionUtils.isEmpty(collaRuleResult)) {
                return;
            }
            collaRuleResult.forEach((collaRuleStringId, ruleEngineData) ->{
                // 解析协作规则字符串获取协作规则ID
                Long collaRuleId = MapUtils.getLong(HPDICloudCollaHelper.getInstance().parseCollaRule(collaRuleStringId)
                        , "collaRuleId", 0L);
                // The rule result's data map holds entity objects under entity numbers and
                // parameter values under prefixed keys; a missing data map counts as empty.
                Map<String, Object> ruleEngineDataMap = MapUtils.getMap((Map)ruleEngineData, "data", Collections.emptyMap());
                // 获取协作规则的触发器
                Set<Long> triggerIdSet = triggerIds.get(collaRuleId);
                if(CollectionUtils.isEmpty(triggerIdSet)) {
                    return;
                }
                // 触发器
                Map<Long, Map<String, Object>> fieldMap = new HashMap<>(16);
                for(Long triggerId : triggerIdSet) {
                    // Triggers not in the filtered map are skipped.
                    DynamicObject trigger = mustFieldMapData.get(triggerId);
                    if(trigger == null) {
                        continue;
                    }
                    String entityObjectNumber = trigger.getString("entityobject.number");
                    String bizAppNumber = trigger.getString("bizapp.number");
                    // 该触发器的字段映射
                    DynamicObjectCollection paramEntryEntity = trigger.getDynamicObjectCollection("paramentryentity");
                    // 触发器规则引擎参数
                    DynamicObjectCollection exeParamEntryEntity = trigger.getDynamicObjectCollection("exeparamentryentity");
                
                    Map<String, Object> tempMap = new HashMap<>(paramEntryEntity.size() + exeParamEntryEntity.size());
                    if(!CollectionUtils.isEmpty(paramEntryEntity)) {
                        // 规则引擎返回该业务实体的数据
                        DynamicObject dynamicObject = (DynamicObject)ruleEngineDataMap.get(entityObjectNumber);
                        tempMap.put("objectValues", paramEntryEntity.stream().map(item -> {
                            String fieldKey = item.getString("fieldkey");
                            Map<String, Object> fieldNameValueMap = new HashMap<>(2);
                            fieldNameValueMap.put("fieldNumber", fieldKey);
                            fieldNameValueMap.put("fieldValue",
                                    Optional.ofNullable(dynamicObject).map(object -> object.get(fieldKey)).orElse(null));
                            return fieldNameValueMap;
                        }).collect(Collectors.toList()));
                    }
                    if(!CollectionUtils.isEmpty(exeParamEntryEntity)) {
                        tempMap.put("exeParams", exeParamEntryEntity.stream().map(item -> {
                            // 字段key
                            String fieldKey = entityObjectNumber + '_' +  item.getString("pfieldkey");
                            // 获取当前参数字段值
                            Object value = ruleEngineDataMap.get(fieldKey);
                            Map<String, Object> fieldNameValueMap = new HashMap<>(2);
                            fieldNameValueMap.put("fieldNumber", fieldKey);
                            fieldNameValueMap.put("fieldValue", value);
                            return fieldNameValueMap;
                        }).collect(Collectors.toList()));
                    }
                    // 任务类型1
                    tempMap.put("cardType", "1");
                    // 业务对象编码
                    tempMap.put("objectNumber", entityObjectNumber);
                    tempMap.put("appNumber", bizAppNumber);

                    fieldMap.put(triggerId, tempMap);
                }

                // Fields from several rules on the same bill are merged, and a later rule's card
                // for the same trigger id replaces the earlier one.
                Map<Long, Map<String, Object>> dataMap = finalDataMap.get(billId);
                if(CollectionUtils.isEmpty(dataMap)) {
                    finalDataMap.put(billId, fieldMap);
                } else {
                    dataMap.putAll(fieldMap);
                }
            });
        });
        
        return finalDataMap;
    }

    /**
     * 封装HSAS接口获取员工核算档案
     * @param depEmpId 员工ID
     * @param changeDate 变动日期
     * @return 员工核算档案
     */
    public DynamicObject getExistSalaryFile(Long depEmpId, Date changeDate) {
        // Asks the hsas ISalaryFileService.matchSalaryFile service for one employee's file
        // versions ending at the change date, in statuses A, B or C.
        List<Map<String, Object>> params = new ArrayList<>(10);
        Map<String, Object> firstParam = new HashMap<>();
        firstParam.put("depEmpId", depEmpId);
        firstParam.put("endDate", changeDate);
        firstParam.put("status", Arrays.asList("A", "B", "C"));
        params.add(firstParam);
        List<Map<String, Object>> result = (List<Map<String, Object>>)SWCMServiceUtils.invokeSWCService(
                "hsas", "ISalaryFileService", "matchSalaryFile", new Object[] {params});
        // Returns null when the service gives no result or zero matching rows.
        if(CollectionUtils.isEmpty(result)) {
            return null;
        }
        Map<String, Object> objectMap = result.get(0);
        Integer queryRowCount = (Integer)objectMap.get("queryRowCount");
        if(queryRowCount == 0) {
            return null;
        }
        List<DynamicObject> objects = (List<DynamicObject>) objectMap.get("matchSalaryFileVers");
        // Only the first matched version is returned.
        return objects.get(0);
    }
    
    /**
     *  查询员工核算档案版本，每个条件取第一个匹配的版本
     * @param condition 查询条件
     * @return 查询结果key为：DepEmpId#结束日期时间戳
     */
    public Map<String, DynamicObject> getExistSalaryFile(List<Map<String, Object>> condition) {
        // Sends all conditions in one service call; an empty condition list returns an empty map
        // without calling the service.
        if(CollectionUtils.isEmpty(condition)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> queryResult = (List<Map<String, Object>>)SWCMServiceUtils.invokeSWCService(
                "hsas", "ISalaryFileService", "matchSalaryFile", new Object[] {condition});
        if(CollectionUtils.isEmpty(queryResult)) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> result = new HashMap<>(16);
        for(Map<String, Object> objectMap : queryResult) {
            Integer queryRowCount = (Integer)objectMap.get("queryRowCount");
            // Results with zero rows or no versions are left out.
            if(queryRowCount == 0) {
                continue;
            }
            List<DynamicObject> objects = (List<DynamicObject>) objectMap.get("matchSalaryFileVers");
            if(CollectionUtils.isEmpty(objects)) {
                continue;
            }
            Long depEmpId = (Long)objectMap.get("depEmpId");
            Date endDate = (Date)objectMap.get("endDate");
            DynamicObject object = objects.get(0);
            // Keyed by depEmpId, "#" and the end date in epoch milliseconds, for example 5 and
            // 1000 giving "5#1000"; a repeated key keeps the later result.
            result.put(depEmpId + "#" + endDate.getTime(), object);
        }
        return result;
    }

    /**
     * 从核定单配置中获取监听器
     * @param groupName 核定单配置的名称
     * @return 监听器
     */
    public List<IVerifyBillListener> queryListenerByGroupConfig(String groupName) {
        // A blank group name yields no listeners without querying.
        if(SWCStringUtils.isEmpty(groupName)) {
            return Collections.emptyList();
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_verifybillconfig");
        // Reads the verify bill config rows for the group; rows with a blank servicename are
        // skipped.
        DynamicObject[] groups = helper.queryOriginalArray("group,formid,cloudnumber,appnumber,verifyapp,servicename"
                , new QFilter[] {new QFilter("group", "=", groupName)});
        if(groups == null || groups.length == 0) {
            return Collections.emptyList();
        }
        List<IVerifyBillListener> result = new ArrayList<>(10);

        try {
            for(DynamicObject group: groups) {
                String serviceName = group.getString("servicename");
                if(SWCStringUtils.isEmpty(serviceName)) {
                    continue;
                }
                // Creates each listener by reflection from its trimmed class name with the
                // no-argument constructor.
                IVerifyBillListener plugin = (IVerifyBillListener) Class.forName(serviceName.trim()).newInstance();
                result.add(plugin);
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            // If any one class cannot be found or created, the error is logged and an empty list
            // is returned, discarding listeners already built.
            LOGGER.info("[colla] queryListenerByGroupConfig error.", ex);
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * 将数据转化为long型
     * @param data 待转化数据
     * @return 转化后的数据
     */
    public Long parseToLong(Object data) {
        // Null, blank or unparseable input gives 0; whitespace is trimmed first. For example, " 42
        // " gives 42 and "4.2" gives 0.
        if(data == null) {
            return 0L;
        }
        String temp = data.toString();
        if(SWCStringUtils.isEmpty(temp)) {
            return 0L;
        }
        try {
            return Long.valueOf(temp.trim());
        } catch (Exception exception) {
            return 0L;
        }
    }

    /**
     * @return 获取异常提示信息
     */
    public String getErrorTips() {
        // Returns a localised generic error message asking the user to contact the administrator.
        return ResManager.loadKDString("操作出现异常，请联系系统管理员。", "CollaMsgVerifyBillHelper_3", "swc-hpdi-business");
    }
}

package kd.swc.hpdi.business.cloudcolla;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.service.impl.ITCCloudCollaExecuteServiceImpl;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Cloud-collaboration helper: task and arrangement entity names, loading objects of several
 * entity types at once, collaboration-rule keys, and the calls to the payroll side.
 */
public class HPDICloudCollaHelper {

    private static final Log LOGGER = LogFactory.getLog(HPDICloudCollaHelper.class);

    /**
     * Arrangement entities and the task entity each one creates.
     */
    private static final String TASK_RULE = "hpdi_taskrule";
    private static final String TASK_ARRANGE = "hpdi_taskarrange";
    private static final String TASK_CENTER = "hpdi_taskcenter";
    private static final String COLLA_TASK = "hpdi_collatask";

    /**
     * Entity of the tax collaboration rules, whose task entries run on the tax side.
     */
    private static final String TAX_COLLA_RULE = "hpdi_collaruletax";

    private HPDICloudCollaHelper() {
    }

    private static class Load {
        private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();
    }

    public static HPDICloudCollaHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * The arrangement entity in use (the task rule), which makes tasks of
     * {@link #getCurrentCollaTaskNumber()}.
     */
    public String getCurrentTaskArrangeNumber() {
        return TASK_RULE;
    }

    public String getCurrentCollaTaskNumber() {
        return matchCollaTaskNumber(getCurrentTaskArrangeNumber());
    }

    /**
     * hpdi_taskrule makes hpdi_taskcenter tasks; hpdi_taskarrange makes hpdi_collatask tasks.
     * Another or no name gives the task entity in use.
     */
    public String matchCollaTaskNumber(String taskArrangeEntityName) {
        if (TASK_RULE.equalsIgnoreCase(taskArrangeEntityName)) {
            return TASK_CENTER;
        }
        if (TASK_ARRANGE.equalsIgnoreCase(taskArrangeEntityName)) {
            return COLLA_TASK;
        }
        return getCurrentCollaTaskNumber();
    }

    /**
     * Loads the objects of every entity (row key) with the given ids (column key), with all
     * properties. Ids not found have no cell; entities with no ids are not queried.
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> idsByEntity) {
        Table<String, Long, DynamicObject> table = HashBasedTable.create();
        if (CollectionUtils.isEmpty(idsByEntity)) {
            return table;
        }
        idsByEntity.forEach((entityName, ids) -> table.putAll(
                queryMultiClassObject(entityName, ids, SWCHisBaseDataHelper.getSelectProperties(entityName))));
        return table;
    }

    /**
     * As {@link #queryMultiClassObject(Map)}, loading the given properties.
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> idsByEntity,
            String selectFields) {
        Table<String, Long, DynamicObject> table = HashBasedTable.create();
        if (CollectionUtils.isEmpty(idsByEntity)) {
            return table;
        }
        idsByEntity.forEach((entityName, ids) -> table.putAll(queryMultiClassObject(entityName, ids, selectFields)));
        return table;
    }

    private Table<String, Long, DynamicObject> queryMultiClassObject(String entityName, Set<Long> ids,
            String selectFields) {
        Table<String, Long, DynamicObject> table = HashBasedTable.create();
        if (SWCStringUtils.isEmpty(entityName) || CollectionUtils.isEmpty(ids)) {
            return table;
        }
        DynamicObject[] objects = new SWCDataServiceHelper(entityName).query(selectFields,
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))});
        if (objects != null) {
            for (DynamicObject object : objects) {
                table.put(entityName, object.getLong("id"), object);
            }
        }
        return table;
    }

    /**
     * The business apps of one verify group, each once (by number); empty entries are dropped.
     * No app is bound to a flow type or message action type, so neither removes an app.
     */
    public List<DynamicObject> getBizAppList(String flowType, long actionTypeId, List<DynamicObject> bizApps) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(bizApps)) {
            return result;
        }
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject bizApp : bizApps) {
            if (bizApp != null && numbers.add(bizApp.getString("number"))) {
                result.add(bizApp);
            }
        }
        LOGGER.info("[colla] getBizAppList flowType = {}, actionTypeId = {}, apps = {}", flowType, actionTypeId,
                numbers);
        return result;
    }

    /**
     * Loads the rows of entityName with the given ids: {"success": found any (and, when allMatch
     * is true, found every id), "data": List of the rows}.
     */
    public Map<String, Object> queryCollaDataByIds(String entityName, List<Long> ids, Boolean allMatch) {
        Set<Long> idSet = new HashSet<>(16);
        if (ids != null) {
            idSet.addAll(ids);
        }
        List<DynamicObject> data = new ArrayList<>(queryMultiClassObject(entityName, idSet,
                SWCHisBaseDataHelper.getSelectProperties(entityName)).row(entityName).values());
        boolean success = !data.isEmpty() && (!Boolean.TRUE.equals(allMatch) || data.size() == idSet.size());
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("data", data);
        return result;
    }

    /**
     * Splits a rule key "entity#id" into "collaRuleClass" and "collaRuleId" (0 when the id is
     * missing or not a number).
     */
    public Map<String, Object> parseCollaRule(String ruleKey) {
        Map<String, Object> result = new HashMap<>(4);
        if (SWCStringUtils.isEmpty(ruleKey)) {
            return result;
        }
        int index = ruleKey.lastIndexOf(PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR);
        String ruleClass = index < 0 ? ruleKey : ruleKey.substring(0, index);
        String idText = index < 0 ? ""
                : ruleKey.substring(index + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR.length());
        result.put("collaRuleClass", ruleClass);
        result.put("collaRuleId", idText.matches("\\d+") ? Long.parseLong(idText) : 0L);
        return result;
    }

    /**
     * Runs the collaboration rules on the payroll side. param: "convertedApiResult",
     * "paramMap", "collaRuleMap" (list of {collaRuleId, collaRuleClass}). Result: "success",
     * "msg", "data" (rule key -> {"data": values}).
     */
    public Map<String, Object> callCollaRule(Map<String, Object> param) {
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "callCollaRule",
                new Object[] {param});
    }

    /**
     * Executes a task's entries (paramMap "taskCenterEntryData"): the entries of tax rules on the
     * tax side, the others on the payroll side, each with the task's other parameters. Returns
     * task entry id -> {"success", "msg"} of both. A tax side that answers with no results (tax
     * calculation off, or no answer) throws its message, since nothing was written for the task; a
     * payroll side that returns no results fails its entries with a message.
     */
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> paramMap) {
        List<Map<String, Object>> entries = (List<Map<String, Object>>) paramMap.get("taskCenterEntryData");
        List<Map<String, Object>> taxEntries = new ArrayList<>(10);
        List<Map<String, Object>> otherEntries = new ArrayList<>(10);
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                boolean tax = TAX_COLLA_RULE.equalsIgnoreCase(MapUtils.getString(entry, "payRollActGrpClass"));
                (tax ? taxEntries : otherEntries).add(entry);
            }
        }
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(16);
        if (!taxEntries.isEmpty()) {
            ResponseDTO<Map<Long, Map<String, Object>>> response =
                    new ITCCloudCollaExecuteServiceImpl().execute(withEntries(paramMap, taxEntries));
            if (CollectionUtils.isEmpty(response.getData())) {
                throw new KDBizException(response.getMsg());
            }
            result.putAll(response.getData());
        }
        if (!otherEntries.isEmpty()) {
            Map<Long, Map<String, Object>> hsasResult = (Map<Long, Map<String, Object>>) SWCMServiceUtils
                    .invokeSWCService("hsas", "IHSASService", "executeCloudCollaTask",
                            new Object[] {withEntries(paramMap, otherEntries)});
            String emptyMsg = ResManager.loadKDString("薪资核算的协作任务返回结果为空。", "HPDICloudCollaHelper_0",
                    "swc-hpdi-business");
            mergeResult(result, otherEntries, hsasResult, emptyMsg);
        }
        return result;
    }

    private Map<String, Object> withEntries(Map<String, Object> paramMap, List<Map<String, Object>> entries) {
        Map<String, Object> param = new HashMap<>(paramMap);
        param.put("taskCenterEntryData", entries);
        return param;
    }

    private void mergeResult(Map<Long, Map<String, Object>> result, List<Map<String, Object>> entries,
            Map<Long, Map<String, Object>> sideResult, String emptyMsg) {
        if (!CollectionUtils.isEmpty(sideResult)) {
            result.putAll(sideResult);
            return;
        }
        for (Map<String, Object> entry : entries) {
            Map<String, Object> entryResult = new HashMap<>(4);
            entryResult.put("success", Boolean.FALSE);
            entryResult.put("msg", emptyMsg);
            result.put(MapUtils.getLong(entry, "centerEntId"), entryResult);
        }
    }
}

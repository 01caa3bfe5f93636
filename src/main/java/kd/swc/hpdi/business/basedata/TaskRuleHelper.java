package kd.swc.hpdi.business.basedata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;

import org.apache.commons.collections4.MapUtils;

/**
 * Task rule (collaboration task arrangement) decisions.
 */
public class TaskRuleHelper {

    /**
     * Verify range results of a manual-verify entry that make its rule go through a verify bill.
     */
    private static final Set<String> MUST_VERIFY_STATUS = new LinkedHashSet<>(
            Arrays.asList("VERIFY_PASSED", "VERIFY_ALL"));

    private TaskRuleHelper() {
    }

    private static class Load {
        private static final TaskRuleHelper INSTANCE = new TaskRuleHelper();
    }

    public static TaskRuleHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * Whether each task rule stops its later tasks when a task fails: true when any of its entries
     * stops execution after a failure (stopexecafterfail). Table: (rule entity, rule id) -> flag;
     * rules not found have no cell.
     */
    public static Table<String, Long, Boolean> queryMergeIsStopWhenError(
            Map<String, Set<Long>> ruleEntityNameToIds) {
        Table<String, Long, DynamicObject> rules = HPDICloudCollaHelper.getInstance()
                .queryMultiClassObject(ruleEntityNameToIds);
        Table<String, Long, Boolean> result = HashBasedTable.create();
        for (Table.Cell<String, Long, DynamicObject> cell : rules.cellSet()) {
            boolean stop = cell.getValue().getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(entry -> entry.getBoolean("stopexecafterfail"));
            result.put(cell.getRowKey(), cell.getColumnKey(), stop);
        }
        return result;
    }

    /**
     * Decides which manual-verify rules of the task rule go through a verify bill, and checks the
     * results they need first. A failed rule-engine call or verify-range call fails the decision
     * with its message, and so does a rule to verify whose own engine result failed. A manual
     * entry is verified when its range result is VERIFY_PASSED or VERIFY_ALL.
     *
     * @return "success"; "msg" on failure; "data": the rule keys (entity#id) to verify; "code":
     *         "MUST_VERIFY" when there is any, else "NOT_VERIFY"
     */
    public Map<String, Object> isAllVerifyAndExePreError(DynamicObject taskRule,
            Map<String, Object> ruleEngineResult, Map<String, Object> taskRuleVerifyRangeResult) {
        if (!MapUtils.getBooleanValue(ruleEngineResult, "success")) {
            return fail(MapUtils.getString(ruleEngineResult, "msg"));
        }
        if (!MapUtils.getBooleanValue(taskRuleVerifyRangeResult, "success")) {
            return fail(MapUtils.getString(taskRuleVerifyRangeResult, "msg"));
        }
        Map<String, Object> rangeData = dataOf(taskRuleVerifyRangeResult);
        Map<String, Object> engineData = dataOf(ruleEngineResult);
        Set<String> verifyKeys = new LinkedHashSet<>(16);
        List<String> errors = new ArrayList<>(10);
        for (DynamicObject entry : taskRule.getDynamicObjectCollection("entryentity")) {
            String key = entry.getString("collaruletype") + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR
                    + entry.getLong("collarule.id");
            if (!entry.getBoolean("ismanualverify") || !MUST_VERIFY_STATUS.contains(rangeData.get(key))) {
                continue;
            }
            Object ruleResult = engineData.get(key);
            if (ruleResult instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) ruleResult).get("success"))) {
                errors.add(ResManager.loadKDString("协作规则“{0}”的规则引擎计算失败：{1}", "TaskRuleHelper_0",
                        "swc-hpdi-business", key, String.valueOf(((Map<?, ?>) ruleResult).get("msg"))));
                continue;
            }
            verifyKeys.add(key);
        }
        if (!errors.isEmpty()) {
            return fail(errors.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", Boolean.TRUE);
        result.put("data", verifyKeys);
        result.put("code", verifyKeys.isEmpty() ? "NOT_VERIFY" : "MUST_VERIFY");
        return result;
    }

    private Map<String, Object> dataOf(Map<String, Object> result) {
        Object data = result.get("data");
        return data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
    }

    private Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", Boolean.FALSE);
        result.put("msg", msg);
        result.put("data", Collections.emptySet());
        return result;
    }
}

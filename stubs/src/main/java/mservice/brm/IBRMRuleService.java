/* Replacement of the brm (rule engine) app's remote service IBRMRuleService: a plain stand-in that
 * evaluates rules kept as plain rows in the stand-in store (brm_scene, brm_policy, brm_ruledesign with
 * condition rows); no rule engine is rebuilt. */
package mservice.brm;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class IBRMRuleService {

    /**
     * param: {sceneNumber, inputParams: Map, executePolicyIds: List<Long>, bizApp, buNumber, ...}.
     * Runs the given policies (all of the scene when none is given) of the scene; a rule design matches
     * when all its condition rows (param, operator, value) hold on inputParams. Answer: {responseCode "200",
     * errorMsg, policyResults: [{policyId, policyNumber, ruleResults: [{ruleDesignId, ruleNumber,
     * matchResults: {result_str: the rule's result} or {} when not matched}]}]}; an unknown scene gives
     * responseCode "404".
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> param) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Object sceneNumber = param.get("sceneNumber");
        DynamicObject[] scenes = StoreRows.query("brm_scene", new QFilter("number", "=", sceneNumber));
        if (scenes.length == 0) {
            answer.put("responseCode", "404");
            answer.put("errorMsg", "Rule scene " + sceneNumber + " not found.");
            answer.put("policyResults", Collections.emptyList());
            return answer;
        }
        Map<String, Object> inputs = param.get("inputParams") instanceof Map
                ? (Map<String, Object>) param.get("inputParams") : Collections.emptyMap();
        List<QFilter> policyFilters = new ArrayList<>(Arrays.asList(new QFilter("scene.id", "=", scenes[0].getPkValue())));
        Object policyIds = param.get("executePolicyIds");
        if (policyIds instanceof Collection && !((Collection<?>) policyIds).isEmpty()) {
            policyFilters.add(new QFilter("id", "in", new ArrayList<>((Collection<Object>) policyIds)));
        }
        List<Map<String, Object>> policyResults = new ArrayList<>();
        for (DynamicObject policy : StoreRows.query("brm_policy", "id", policyFilters.toArray(new QFilter[0]))) {
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            for (DynamicObject rule : StoreRows.query("brm_ruledesign", "seq,id",
                    new QFilter("policy.id", "=", policy.getPkValue()))) {
                Map<String, Object> matchResults = new LinkedHashMap<>();
                if (matches(rule, inputs)) {
                    matchResults.put("result_str", rule.getString("result"));
                }
                Map<String, Object> ruleResult = new LinkedHashMap<>();
                ruleResult.put("ruleDesignId", rule.getPkValue());
                ruleResult.put("ruleNumber", rule.getString("number"));
                ruleResult.put("matchResults", matchResults);
                ruleResults.add(ruleResult);
            }
            Map<String, Object> policyResult = new LinkedHashMap<>();
            policyResult.put("policyId", policy.getPkValue());
            policyResult.put("policyNumber", policy.getString("number"));
            policyResult.put("ruleResults", ruleResults);
            policyResults.add(policyResult);
        }
        answer.put("responseCode", "200");
        answer.put("errorMsg", null);
        answer.put("policyResults", policyResults);
        return answer;
    }

    private static boolean matches(DynamicObject rule, Map<String, Object> inputs) {
        for (DynamicObject condition : rule.getDynamicObjectCollection("entryentity")) {
            if (!holds(inputs.get(condition.getString("param")), condition.getString("operator"), condition.getString("value"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Object input, String operator, String value) {
        String op = operator == null ? "=" : operator.trim().toLowerCase();
        String text = text(input);
        if ("is null".equals(op)) {
            return text == null || text.isEmpty();
        }
        if ("is not null".equals(op)) {
            return text != null && !text.isEmpty();
        }
        if (text == null) {
            return false;
        }
        String expected = value == null ? "" : value.trim();
        switch (op) {
            case "in":
            case "not in":
                boolean found = Arrays.stream(expected.split(",")).anyMatch(item -> compare(text, item.trim()) == 0);
                return "in".equals(op) == found;
            case "like":
                return text.contains(expected);
            case "=":
                return compare(text, expected) == 0;
            case "!=":
            case "<>":
                return compare(text, expected) != 0;
            case ">":
                return compare(text, expected) > 0;
            case ">=":
                return compare(text, expected) >= 0;
            case "<":
                return compare(text, expected) < 0;
            case "<=":
                return compare(text, expected) <= 0;
            default:
                throw new IllegalArgumentException("Unknown rule operator " + operator);
        }
    }

    /** Numbers compare by value, anything else as text (dates as yyyy-MM-dd). */
    private static int compare(String left, String right) {
        try {
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    private static String text(Object value) {
        Object plain = StoreRows.pkOf(value);
        if (plain == null) {
            return null;
        }
        if (plain instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) plain);
        }
        return String.valueOf(plain).trim();
    }
}

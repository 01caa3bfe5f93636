/* Stand-in for the sibling module hbp: reads the rule service's answer map into a SceneResult.
 * Map keys: responseCode, errorMsg, policyResults: [{policyId,
 * ruleResults: [{ruleDesignId, matchResults: Map}]}]. */
package kd.hr.hbp.common.model.ruleengine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RuleEngineResponseUtils {

    private RuleEngineResponseUtils() {
    }

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        SceneResult scene = new SceneResult();
        if (response == null) {
            return scene;
        }
        scene.setResponseCode(asString(response.get("responseCode")));
        scene.setErrorMsg(asString(response.get("errorMsg")));
        Object policies = response.get("policyResults");
        if (policies instanceof List) {
            for (Object p : (List<Object>) policies) {
                if (!(p instanceof Map)) {
                    continue;
                }
                Map<String, Object> pm = (Map<String, Object>) p;
                PolicyResult policy = new PolicyResult();
                policy.setPolicyId(asLong(pm.get("policyId")));
                Object rules = pm.get("ruleResults");
                if (rules instanceof List) {
                    for (Object r : (List<Object>) rules) {
                        if (!(r instanceof Map)) {
                            continue;
                        }
                        Map<String, Object> rm = (Map<String, Object>) r;
                        RuleResult rule = new RuleResult();
                        rule.setRuleDesignId(asLong(rm.get("ruleDesignId")));
                        Object match = rm.get("matchResults");
                        rule.setMatchResults(match instanceof Map ? new HashMap<>((Map<String, Object>) match) : null);
                        policy.getRuleResults().add(rule);
                    }
                }
                scene.getPolicyResults().add(policy);
            }
        }
        return scene;
    }

    private static String asString(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    private static Long asLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Long.valueOf(((String) v).trim());
        }
        return null;
    }
}

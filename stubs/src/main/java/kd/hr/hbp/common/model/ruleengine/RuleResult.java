/* Stand-in for the sibling module hbp: the outcome of one rule of a rule-engine policy. */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.Map;

public class RuleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleDesignId;
    private Map<String, Object> matchResults;

    public Long getRuleDesignId() {
        return ruleDesignId;
    }

    public void setRuleDesignId(Long ruleDesignId) {
        this.ruleDesignId = ruleDesignId;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(Map<String, Object> matchResults) {
        this.matchResults = matchResults;
    }
}

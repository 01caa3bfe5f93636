/* Stand-in for the sibling module hbp: the outcome of one rule-engine policy. */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long policyId;
    private List<RuleResult> ruleResults = new ArrayList<>();

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }
}

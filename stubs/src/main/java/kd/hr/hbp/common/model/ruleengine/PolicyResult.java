/* Stand-in for the sibling module hbp: the outcome of one rule-engine policy. */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long policyId;
    private String policyNumber;
    private List<RuleResult> ruleResults = new ArrayList<>();

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }
}

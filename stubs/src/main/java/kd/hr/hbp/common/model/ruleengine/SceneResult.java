/* Stand-in for the sibling module hbp: the rule engine's answer for one scene. */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String responseCode;
    private String errorMsg;
    private List<PolicyResult> policyResults = new ArrayList<>();

    /** "200" when the engine ran the scene. */
    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }

    public void setPolicyResults(List<PolicyResult> policyResults) {
        this.policyResults = policyResults;
    }
}

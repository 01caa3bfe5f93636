/* Stand-in for the ERP platform's HR rule-engine extension (kd.bos.ext.hr): the rule result control. */
package kd.bos.ext.hr.ruleengine.controls;

public class ResultControl extends RuleControl {

    public ResultControl() {
    }

    public ResultControl(String key) {
        super(key);
    }
}

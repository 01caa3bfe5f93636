/* Stand-in for the ERP platform's HR rule-engine extension (kd.bos.ext.hr): the rule control. */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class RuleControl extends Control {

    private final List<String> pageStates = new ArrayList<>();

    public RuleControl() {
    }

    public RuleControl(String key) {
        super(key);
    }

    /** Switches the control's page state ("edit", "view"). */
    public void setPageState(String pageState) {
        pageStates.add(pageState);
    }

    /** The current page state, or null when none was set. */
    public String getPageState() {
        return pageStates.isEmpty() ? null : pageStates.get(pageStates.size() - 1);
    }

    /** Every page state set, in order. */
    public List<String> getPageStates() {
        return new ArrayList<>(pageStates);
    }
}

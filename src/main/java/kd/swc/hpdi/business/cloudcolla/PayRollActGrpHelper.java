package kd.swc.hpdi.business.cloudcolla;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Collaboration rules (payroll action groups) by business type.
 */
public final class PayRollActGrpHelper {

    /**
     * Business type -> entity of its collaboration rules.
     */
    private static final Map<String, String> RULE_ENTITY_BY_BUSINESS_TYPE =
            Collections.singletonMap(String.valueOf(SWCConstants.BUSINESSTYPE_TAX), "hpdi_collaruletax");

    private PayRollActGrpHelper() {
    }

    /**
     * Ids of the business apps of the enabled collaboration rules of a business type (the app of
     * each rule's template). Empty for a type without rules.
     */
    public static Set<String> getAppIds(String businessType) {
        Set<String> appIds = new HashSet<>(16);
        String ruleEntity = RULE_ENTITY_BY_BUSINESS_TYPE.get(businessType);
        if (ruleEntity == null) {
            return appIds;
        }
        DynamicObject[] rules = new SWCDataServiceHelper(ruleEntity).query("id,payrollactgtpl.bizapp",
                new QFilter[] {new QFilter("enable", "=", "1")});
        if (rules != null) {
            for (DynamicObject rule : rules) {
                String appId = rule.getString("payrollactgtpl.bizapp.id");
                if (SWCStringUtils.isNotEmpty(appId)) {
                    appIds.add(appId);
                }
            }
        }
        return appIds;
    }
}

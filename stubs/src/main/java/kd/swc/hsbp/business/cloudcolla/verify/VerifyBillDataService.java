/* Stand-in for the sibling module hsbp: finds the verify bills of the configured forms and hands event data to verify-bill handlers. */
package kd.swc.hsbp.business.cloudcolla.verify;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class VerifyBillDataService {

    /** The verify-bill configuration: one row per bill form (group, formid, verifyapp, servicename...). */
    private static final String ENTITY_VERIFY_BILL_CONFIG = "hpdi_verifybillconfig";

    private VerifyBillDataService() {
    }

    public static VerifyBillDataService getInstance() {
        return Load.INSTANCE;
    }

    /**
     * The verify bills related to a summary verify bill, one per verifying app: app -> {formId,
     * dataObject}. The module hands in the summary bill's id (the task's sumverifybillid), so it is
     * read as that: hpdi_summaryvbill is searched by id, each other configured form by relbillid,
     * as SummaryVerifyBillListener links them. Empty when none.
     */
    public Map<String, Map<String, Object>> getAllRelVerifyBillByTaskId(long sumBillId) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(4);
        DynamicObject[] configs = new SWCDataServiceHelper(ENTITY_VERIFY_BILL_CONFIG)
            .queryOriginalArray("formid,verifyapp,appnumber", null);
        for (DynamicObject config : configs) {
            String formId = config.getString("formid");
            if (SWCStringUtils.isEmpty(formId)) {
                continue;
            }
            String app = config.getString("verifyapp");
            if (SWCStringUtils.isEmpty(app)) {
                app = config.getString("appnumber");
            }
            if (SWCStringUtils.isEmpty(app) || result.containsKey(app)) {
                continue;
            }
            String fieldKey = "hpdi_summaryvbill".equalsIgnoreCase(formId) ? "id" : "relbillid";
            QFilter filter = new QFilter(fieldKey, "=", sumBillId);
            DynamicObject bill = new SWCDataServiceHelper(formId).queryOne(null, new QFilter[] {filter});
            if (bill == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(2);
            data.put("formId", formId);
            data.put("dataObject", bill);
            result.put(app, data);
        }
        return result;
    }

    /** Hands the event data for the bills of formId in verifyApp to handler, and gives its result. */
    public Map<String, Object> accept(IVerifyBillHandler handler, String verifyApp, String formId,
        Map<String, Object> source) {
        return handler.handle(verifyApp, formId, source);
    }

    private static class Load {
        private static final VerifyBillDataService INSTANCE = new VerifyBillDataService();
    }
}

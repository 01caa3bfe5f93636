/* Replacement of the hsas app's remote service IHSASService: runs collaboration rules kept as plain rows
 * in the stand-in store (see mservice.common.CollaRules) against the data the caller hands over, and
 * tells the pay periods that used business data (from the stored business data rows). */
package mservice.hsas;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.CollaRules;
import mservice.common.StoreRows;

public class IHSASService {

    /**
     * param: {convertedApiResult: Map, paramMap: {isInbound, flowType, buNumber, effectTime, msgEntity},
     * collaRuleMap: List<{collaRuleId, collaRuleClass}>} (incomplete items are skipped).
     * Answer: {success, msg, data: {"class#id": {success, data: {"<entity>": DynamicObject,
     * "<entity>_<pfieldkey>": value}}}}; a rule missing from the store fails the call.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callCollaRule(Map<String, Object> param) {
        Map<String, Object> paramMap = (Map<String, Object>) param.get("paramMap");
        CollaRules.Source source = new CollaRules.Source(paramMap,
                paramMap == null ? null : (Map<String, Object>) paramMap.get("msgEntity"),
                (Map<String, Object>) param.get("convertedApiResult"), null);
        Map<String, Object> data = new LinkedHashMap<>();
        Object rules = param.get("collaRuleMap");
        if (rules instanceof Collection) {
            for (Object item : (Collection<Object>) rules) {
                Map<String, Object> ruleRef = (Map<String, Object>) item;
                String ruleClass = (String) ruleRef.get("collaRuleClass");
                long ruleId = StoreRows.toLong(ruleRef.get("collaRuleId"));
                if (ruleClass == null || ruleClass.isEmpty() || ruleId == 0L) {
                    continue;
                }
                DynamicObject rule = StoreRows.one(ruleClass, ruleId);
                if (rule == null) {
                    Map<String, Object> failure = CollaRules.answer(false,
                            "Collaboration rule " + CollaRules.ruleKey(ruleClass, ruleId) + " not found.");
                    failure.put("data", data);
                    return failure;
                }
                Map<String, Object> ruleResult = new LinkedHashMap<>();
                ruleResult.put("success", Boolean.TRUE);
                ruleResult.put("data", CollaRules.ruleData(CollaRules.triggers(rule), source));
                data.put(CollaRules.ruleKey(ruleClass, ruleId), ruleResult);
            }
        }
        Map<String, Object> result = CollaRules.answer(true, null);
        result.put("data", data);
        return result;
    }

    /**
     * paramMap as built by the task execution (taskCenterEntryData, msgEntity, convertedApiResult,
     * verifyBillData, ...). Answer: centerEntId -> {success, msg}, one per entry; the results are
     * written back on the stored task (CollaRules.writeBack), as the payroll app does.
     */
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> paramMap) {
        Map<Long, Map<String, Object>> result = CollaRules.execute(paramMap, rule -> true);
        CollaRules.writeBack(paramMap, result);
        return result;
    }

    /**
     * Answer: bizdatacode -> {periodName, startDate, endDate} of the latest pay period (the calperiod
     * of the stored business data rows of that code) that used it; codes never used are left out.
     */
    public Map<String, Map<String, Object>> queryBizDataPayNodeTime(List<String> bizDataCodes) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject row : StoreRows.query("hpdi_bizdata", new QFilter("bizdatacode", "in", bizDataCodes))) {
            DynamicObject period = row.getDynamicObject("calperiod");
            Date endDate = period == null ? null : period.getDate("enddate");
            Map<String, Object> used = result.get(row.getString("bizdatacode"));
            if (endDate == null || used != null && !endDate.after((Date) used.get("endDate"))) {
                continue;
            }
            used = new LinkedHashMap<>();
            used.put("periodName", period.getString("name"));
            used.put("startDate", period.getDate("startdate"));
            used.put("endDate", endDate);
            result.put(row.getString("bizdatacode"), used);
        }
        return result;
    }
}

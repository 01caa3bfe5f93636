/*
 * Rejects entries whose cut-off date does not fall after the end of the last payroll period that
 * already used their business data. The filter gathers the codes that have a cut-off date in the
 * query map and fetches their used periods from the payroll app in one call. It then compares each
 * entry by day, and rejected entries get an error and leave the list before the chain goes on.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 默认过滤器: the cut-off date of each entry (the day after the earlier of the new and the original
 * expiry date, in queryMap "UEDDataCODFilter_expirydate") must be later than the last period in
 * which payroll already used the business data. The used periods come from the payroll app.
 */
public class UEDDataCODFilter implements BizDataFilter {

    private static final Log LOGGER = LogFactory.getLog(UEDDataCODFilter.class);

    public static final String EXPIRY_DATE_KEY = "UEDDataCODFilter_expirydate";

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
        Map<String, Map<String, Object>> responses) {
        // When the map holds no cut-off dates, no code is gathered and every entry passes
        // unchecked.
        Map<String, Date> cutOffDates = (Map<String, Date>) queryMap.get(EXPIRY_DATE_KEY);
        List<String> codes = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            String code = entry.getString("bizdatacode");
            if (cutOffDates != null && cutOffDates.get(code) != null) {
                codes.add(code);
            }
        }
        // With no code to check, the payroll app is not called at all.
        if (!codes.isEmpty()) {
            Map<String, Map<String, Object>> usedPeriods;
            try {
                usedPeriods = (Map<String, Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hsas",
                    "IHSASService", "queryBizDataPayNodeTime", new Object[]{codes});
            } catch (Exception e) {
                LOGGER.error("UEDDataCODFilter queryBizDataPayNodeTime fail", e);
                // If the call fails, every entry that was to be checked is rejected with the same
                // message, while entries without a cut-off date stay in the list.
                rejectAll(entries, codes, responses, HPDIResMgrBusiness.getMsgOfQueryPayNodeTimeException());
                chain.doFilter(queryMap, entries, chain, responses);
                return;
            }
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                String code = entry.getString("bizdatacode");
                Map<String, Object> used = usedPeriods == null ? null : usedPeriods.get(code);
                Date endDate = used == null ? null : (Date) used.get("endDate");
                Date cutOff = cutOffDates.get(code);
                // An entry passes when it has no cut-off date, has no used end date, or has a
                // cut-off day later than the end day. A cut-off on the end day itself compares as
                // 0 and is rejected, and one a day later compares as 1 and passes.
                if (cutOff == null || endDate == null
                    || DateUtils.truncatedCompareTo(cutOff, endDate, Calendar.DATE) > 0) {
                    continue;
                }
                addError(responses, code, HPDIResMgrBusiness.getMsgOfUpdateExpiryDateLaterThanPeriod(
                    (String) used.get("periodName"), SWCDateTimeUtils.formatDate(endDate)));
                iterator.remove();
            }
        }
        chain.doFilter(queryMap, entries, chain, responses);
    }

    /**
     * Drops each entry whose code was sent in the failed call and records the message for that
     * code.
     */
    private void rejectAll(List<DynamicObject> entries, List<String> codes, Map<String, Map<String, Object>> responses,
        String msg) {
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            String code = iterator.next().getString("bizdatacode");
            if (codes.contains(code)) {
                addError(responses, code, msg);
                iterator.remove();
            }
        }
    }
}

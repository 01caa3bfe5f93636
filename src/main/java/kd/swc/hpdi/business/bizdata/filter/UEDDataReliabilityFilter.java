/*
 * Checks each entry against the stored business data with the same code. One query loads the rows
 * of all codes outside the excluded statuses, and the latest-effective row of each code is kept.
 * Entries with no row, or with an expiry date that differs by day from the stored one, are
 * rejected before the chain goes on.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * UED数据的可靠性过滤器: the UED entry must name valid business data, and its original expiry date
 * must still be the one stored.
 */
public class UEDDataReliabilityFilter implements BizDataFilter {

    /**
     * Business data in these statuses is not loaded, so entries that name it are rejected as if
     * not found.
     */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = new String[]{"5", "6", "8"};

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
        Map<String, Map<String, Object>> responses) {
        Set<String> codes = entries.stream().map(entry -> entry.getString("bizdatacode")).collect(Collectors.toSet());
        QFilter filter = new QFilter("bizdatacode", "in", codes);
        filter.and(new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR));
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "bizdatacode,effectivedate,expirydate,bizdatastatus", new QFilter[]{filter}, "effectivedate desc");
        Map<String, DynamicObject> bizDataMap = new HashMap<>(16);
        if (bizDatas != null) {
            for (DynamicObject bizData : bizDatas) {
                // Rows come newest effective date first, so putIfAbsent keeps the latest-effective
                // row of each code.
                bizDataMap.putIfAbsent(bizData.getString("bizdatacode"), bizData);
            }
        }
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            String bizDataCode = entry.getString("bizdatacode");
            DynamicObject bizData = bizDataMap.get(bizDataCode);
            if (bizData == null) {
                addError(responses, bizDataCode, HPDIResMgrBusiness.getMsgOfNoPermission());
                iterator.remove();
            } else if (!sameDay(entry.getDate("expirydate"), bizData.getDate("expirydate"))) {
                addError(responses, bizDataCode, HPDIResMgrBusiness.getMsgOfExpiryDateHasChanged());
                iterator.remove();
            }
        }
        chain.doFilter(queryMap, entries, chain, responses);
    }

    /**
     * Dates match when both are null or fall on the same day with time ignored, and a null never
     * matches a set date.
     */
    private static boolean sameDay(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return DateUtils.truncatedCompareTo(first, second, Calendar.DATE) == 0;
    }
}

/*
 * Rejects each entry that lacks a business-data code or a new expiry date, records the error under
 * its code, and passes what is left down the chain.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * UED数据的前置处理业务过滤器: an entry needs its business-data code and its new expiry date.
 */
public class UEDCommPreDataFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
        Map<String, Map<String, Object>> responses) {
        // Removing through the iterator drops entries from the shared list while walking it, so
        // later filters see only the entries that survive.
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            String bizDataCode = entry.getString("bizdatacode");
            // An entry that misses both values gets only the code error, because this check runs
            // first.
            if (SWCStringUtils.isEmpty(bizDataCode)) {
                addError(responses, bizDataCode, HPDIResMgrBusiness.getMsgOfMustInput(
                    ResManager.loadKDString("业务数据识别号", "UEDCommPreDataFilter_0", "swc-hpdi-business")));
                iterator.remove();
            } else if (entry.getDate("updateexpirydate") == null) {
                addError(responses, bizDataCode, HPDIResMgrBusiness.getMsgOfMustInput(
                    ResManager.loadKDString("更新失效日期", "UEDCommPreDataFilter_1", "swc-hpdi-business")));
                iterator.remove();
            }
        }
        // This call is made even when every entry was removed, and the chain then stops on the
        // empty list.
        chain.doFilter(queryMap, entries, chain, responses);
    }
}

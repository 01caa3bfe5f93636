package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One step of the business-data filter chain. A filter records the entries it rejects in
 * {@code responses} (bizdatacode -> {"key_result_error_msg": message}), removes them from
 * {@code entries}, and calls {@code chain.doFilter} to go on.
 */
public interface BizDataFilter {

    String KEY_RESULT_ERROR_MSG = "key_result_error_msg";

    void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
        Map<String, Map<String, Object>> responses);

    /**
     * Records the error of one entry.
     */
    default void addError(Map<String, Map<String, Object>> responses, String bizDataCode, String msg) {
        Map<String, Object> response = new HashMap<>(2);
        response.put(KEY_RESULT_ERROR_MSG, msg);
        responses.put(bizDataCode, response);
    }
}

package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs the added filters in order. Each filter hands on by calling {@link #doFilter}; the chain
 * stops after the last filter or when no entry is left.
 */
public class BizDataFilterChain implements BizDataFilter {

    private final List<BizDataFilter> filters = new ArrayList<>(4);

    private int position;

    public BizDataFilterChain addFilter(BizDataFilter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
        Map<String, Map<String, Object>> responses) {
        if (position >= filters.size() || entries == null || entries.isEmpty()) {
            return;
        }
        BizDataFilter next = filters.get(position++);
        next.doFilter(queryMap, entries, chain == null ? this : chain, responses);
    }
}

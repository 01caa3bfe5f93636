package kd.swc.hpdi.business.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

import org.apache.commons.collections4.MapUtils;

/**
 * Shared behaviour of the handlers of multi-row HR entities (an API returns all rows of the
 * person): only the rows that the change record touched are kept. A detail row names a changed
 * business object by "boid"; a "chgmode" of "4" means unchanged and is not counted. Without
 * details, or when no row matches, the rows stay as they are.
 */
abstract class AbstractChgRecordApiResultHandler implements IApiResultHandler {

    private static final String CHANGE_MODE_UNCHANGED = "4";

    @Override
    public List<DynamicObject> execute(List<DynamicObject> rows, List<Map<String, Object>> chgRecordDetail,
            CoreHRMessageContentEntity msgEntity) {
        if (CollectionUtils.isEmpty(rows) || CollectionUtils.isEmpty(chgRecordDetail)) {
            return rows;
        }
        Set<Long> changedBoIds = new HashSet<>(16);
        for (Map<String, Object> detail : chgRecordDetail) {
            long boId = MapUtils.getLongValue(detail, "boid");
            if (boId != 0L && !CHANGE_MODE_UNCHANGED.equals(String.valueOf(detail.get("chgmode")))) {
                changedBoIds.add(boId);
            }
        }
        if (changedBoIds.isEmpty()) {
            return rows;
        }
        List<DynamicObject> changedRows = rows.stream()
                .filter(row -> changedBoIds.contains(row.getLong("boid")) || changedBoIds.contains(row.getLong("id")))
                .collect(Collectors.toList());
        return changedRows.isEmpty() ? rows : changedRows;
    }
}

/* Replacement of the hpfs app's remote service IHPFSPersonChgService: answers from a person change record
 * (hpfs_chgrecord row in the stand-in store). */
package mservice.hpfs;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import mservice.common.StoreRows;

public class IHPFSPersonChgService {

    private static final String[] PERSON_ENTITIES = {"hrpi_employee", "hrpi_cmpemp", "hrpi_depemp", "hrpi_person"};
    private static final String[] FIELD_PREFIXES = {"employee", "cmpemp", "depemp", "person"};

    /**
     * Answer: {success, message, data: {billNo, billId, eventId, billSource, chgActionId, chgCategoryId,
     * chgRuleId, effectTime (epoch ms), datastatus, eventEntity, data: List<Map<entity, {boid, vid, chgmode
     * [, flowtype on hrpi_depemp]}>>}}: one list item per entryentity row, an entity only when its id is set.
     */
    public Map<String, Object> getChgInfoByRecordId(Long recordId) {
        DynamicObject record = StoreRows.one("hpfs_chgrecord", recordId);
        if (record == null) {
            return failure(recordId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("billNo", record.getString("billno"));
        data.put("billId", record.getLong("billid"));
        data.put("eventId", record.getLong("eventid"));
        data.put("billSource", record.getString("billsource"));
        data.put("chgActionId", record.getLong("chgaction.id"));
        data.put("chgCategoryId", record.getLong("chgcategory.id"));
        data.put("chgRuleId", record.getLong("chgrule.id"));
        Date effectTime = record.getDate("effecttime");
        data.put("effectTime", effectTime == null ? null : effectTime.getTime());
        data.put("datastatus", record.getString("datastatus"));
        data.put("eventEntity", record.getString("evententity"));
        List<Map<String, Map<String, Object>>> rows = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            Map<String, Map<String, Object>> row = new LinkedHashMap<>();
            for (int i = 0; i < PERSON_ENTITIES.length; i++) {
                String prefix = FIELD_PREFIXES[i];
                long boid = entry.getLong(prefix + "id");
                if (boid == 0L) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("boid", boid);
                item.put("vid", entry.getLong(prefix + "vid"));
                item.put("chgmode", entry.getString(prefix + "chgmode"));
                if ("depemp".equals(prefix)) {
                    item.put("flowtype", entry.getString("flowtype"));
                }
                row.put(PERSON_ENTITIES[i], item);
            }
            rows.add(row);
        }
        data.put("data", rows);
        return success(data);
    }

    /**
     * Answer: {success, message, data: {data: List<{entity, boid, vid, chgmode}>}}, one item per
     * detailentry row of the change record.
     */
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        DynamicObject record = StoreRows.one("hpfs_chgrecord", recordId);
        if (record == null) {
            return failure(recordId);
        }
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("detailentry")) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("entity", entry.getString("entitynumber"));
            detail.put("boid", entry.getLong("boid"));
            detail.put("vid", entry.getLong("vid"));
            detail.put("chgmode", entry.getString("chgmode"));
            details.add(detail);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", details);
        return success(data);
    }

    private static Map<String, Object> success(Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", Boolean.TRUE);
        answer.put("message", null);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> failure(Long recordId) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", Boolean.FALSE);
        answer.put("message", "Change record " + recordId + " not found.");
        return answer;
    }
}

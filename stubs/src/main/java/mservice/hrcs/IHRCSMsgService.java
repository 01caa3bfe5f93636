/* Replacement of the hrcs (message center) app's remote service IHRCSMsgService: subscription API settings
 * (hrcs_msgsubscriber, hrcs_apiconfig), consume results on message-center rows (hrcs_msgcenter) and API data
 * queries, all over rows in the stand-in store. */
package mservice.hrcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class IHRCSMsgService {

    private static final String[] API_FIELDS = {"number", "name", "apitype", "service", "method", "isvid", "bizcloud",
        "bizapp", "params", "inputparam"};

    /** The API settings (hrcs_apiconfig) of the subscribers with this msgsubno, as maps keyed by field name plus id. */
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubNo) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject subscriber : StoreRows.query("hrcs_msgsubscriber", new QFilter("msgsubno", "=", msgSubNo))) {
            for (DynamicObject link : subscriber.getDynamicObjectCollection("apis")) {
                DynamicObject api = StoreRows.one("hrcs_apiconfig", link.getLong("fbasedataid.id"));
                if (api == null) {
                    continue;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("id", api.getPkValue());
                for (String field : API_FIELDS) {
                    info.put(field, api.getString(field));
                }
                result.add(info);
            }
        }
        return result;
    }

    /**
     * info: {msgCenterId, msgSubNo, handleStatus}. Records the status and time on the message-center row's
     * consumer entry of that subscriber (added when missing). Answer: {success, message}.
     */
    public Map<String, Object> updateConsumeMsgInfo(Map<String, Object> info) {
        Map<String, Object> answer = new LinkedHashMap<>();
        DynamicObject msgCenter = StoreRows.one("hrcs_msgcenter", info.get("msgCenterId"));
        if (msgCenter == null) {
            answer.put("success", Boolean.FALSE);
            answer.put("message", "Message " + info.get("msgCenterId") + " not found.");
            return answer;
        }
        String msgSubNo = String.valueOf(info.get("msgSubNo"));
        DynamicObjectCollection consumers = msgCenter.getDynamicObjectCollection("entryentity");
        DynamicObject consumer = consumers.stream().filter(row -> msgSubNo.equals(row.getString("msgsubno")))
                .findFirst().orElse(null);
        if (consumer == null) {
            consumer = consumers.addNew();
            consumer.set("msgsubno", msgSubNo);
        }
        consumer.set("handlestatus", info.get("handleStatus") == null ? null : String.valueOf(info.get("handleStatus")));
        consumer.set("handletime", new Date());
        StoreRows.save(msgCenter);
        answer.put("success", Boolean.TRUE);
        answer.put("message", null);
        return answer;
    }

    /**
     * Runs the query of an API setting: rows of its queryentity matching the filter (ordered by orderBy),
     * each as a map "<queryentity>.<path>" -> value for each path in selectfields (references give their pk).
     * Also serves the common-person query (apitype "1"), which is configured with this service and method.
     */
    public List<Map<String, Object>> getDataBySub(Long apiId, QFilter filter, String orderBy) {
        DynamicObject api = StoreRows.one("hrcs_apiconfig", apiId);
        if (api == null) {
            throw new IllegalArgumentException("API setting " + apiId + " not found.");
        }
        String entity = api.getString("queryentity");
        String selectFields = api.getString("selectfields");
        List<String> paths = new ArrayList<>();
        for (String path : (selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields).split(",")) {
            paths.add(path.trim());
        }
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        for (DynamicObject row : StoreRows.query(entity, orderBy, filters)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String path : paths) {
                map.put(entity + "." + path, StoreRows.pkOf(row.get(path)));
            }
            result.add(map);
        }
        return result;
    }
}

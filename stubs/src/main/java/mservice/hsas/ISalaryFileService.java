/* Replacement of the hsas app's remote service ISalaryFileService: matches salary-file versions
 * (hsas_salaryfile rows in the stand-in store) of an employee at a date. */
package mservice.hsas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class ISalaryFileService {

    /**
     * params: List<{depEmpId: Long, endDate: Date, status: List<String>}>. Per condition the versions with
     * depemp = depEmpId, status in the list (when given) and bsed <= endDate <= bsled (an empty bsled is
     * open), latest bsed first. Answer per condition: {queryRowCount: Integer, matchSalaryFileVers:
     * List<DynamicObject>, depEmpId, endDate}.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (Map<String, Object> condition : params) {
            Object depEmpId = condition.get("depEmpId");
            Date endDate = (Date) condition.get("endDate");
            List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("depemp.id", "=", depEmpId)));
            Object status = condition.get("status");
            if (status instanceof Collection && !((Collection<?>) status).isEmpty()) {
                filters.add(new QFilter("status", "in", new ArrayList<>((Collection<Object>) status)));
            }
            List<DynamicObject> versions = new ArrayList<>();
            for (DynamicObject version : StoreRows.query("hsas_salaryfile", "bsed desc,id", filters.toArray(new QFilter[0]))) {
                Date start = version.getDate("bsed");
                Date end = version.getDate("bsled");
                boolean covers = endDate == null
                        || ((start == null || !start.after(endDate)) && (end == null || !end.before(endDate)));
                if (covers) {
                    versions.add(version);
                }
            }
            Map<String, Object> match = new LinkedHashMap<>();
            match.put("queryRowCount", versions.size());
            match.put("matchSalaryFileVers", versions);
            match.put("depEmpId", depEmpId);
            match.put("endDate", endDate);
            result.add(match);
        }
        return result;
    }
}

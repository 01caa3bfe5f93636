/* Replacement of the hrpi (person info) app's remote service IHRPIPersonSyncService: lists the versions of
 * person data rows kept in the stand-in store. */
package mservice.hrpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class IHRPIPersonSyncService {

    /**
     * All versions of entityName whose boid is the given one, or (for hrpi_empposorgrel) whose depemp is
     * the given depemp id, as row maps (id, declared fields, references as "<field>_id", iscurrentversion).
     * The third argument is not used. No filter given: an empty list.
     */
    public List<Map<String, Object>> listInfo(String entityName, Long boid, Object unused, Long depempId) {
        List<QFilter> filters = new ArrayList<>();
        if (boid != null) {
            filters.add(new QFilter("boid", "=", boid));
        }
        if (depempId != null) {
            filters.add(new QFilter("depemp.id", "=", depempId));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (filters.isEmpty()) {
            return rows;
        }
        for (DynamicObject row : StoreRows.query(entityName, "id", filters.toArray(new QFilter[0]))) {
            rows.add(StoreRows.toRowMap(row));
        }
        return rows;
    }
}

/* Replacement of the itc (tax) app's remote service IITCCloudCollaService: runs the task entries whose
 * collaboration rule belongs to one of the given tax apps, over rules kept as plain rows in the store. */
package mservice.itc;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mservice.common.CollaRules;

public class IITCCloudCollaService {

    /**
     * map: the task execution parameters plus executeAppSet (ids of the tax business apps). Only entries
     * whose rule's payrollactgtpl.bizapp is in that set are run. Answer: centerEntId -> {success, msg}.
     * The results are written back on the stored task (CollaRules.writeBack).
     */
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> map) {
        Object apps = map.get("executeAppSet");
        Set<String> appIds = apps instanceof Collection
                ? ((Collection<?>) apps).stream().map(String::valueOf).collect(Collectors.toSet())
                : java.util.Collections.emptySet();
        Map<Long, Map<String, Object>> result =
                CollaRules.execute(map, rule -> appIds.contains(rule.getString("payrollactgtpl.bizapp.id")));
        CollaRules.writeBack(map, result);
        return result;
    }
}

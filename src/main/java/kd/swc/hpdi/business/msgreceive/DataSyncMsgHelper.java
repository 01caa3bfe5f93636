package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Loads collaboration configuration data: collaboration triggers and collaboration rules.
 */
public class DataSyncMsgHelper {

    private static final String TRIGGER_ENTITY = "hsbs_triggercolla";

    private DataSyncMsgHelper() {
    }

    private static class Load {
        private static final DataSyncMsgHelper INSTANCE = new DataSyncMsgHelper();
    }

    public static DataSyncMsgHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * The collaboration triggers with the given ids, each once (ids 0 are ignored). Empty when none
     * is found.
     */
    public List<DynamicObject> queryCollaTriggerData(List<Long> triggerIds) {
        Set<Long> ids = new HashSet<>(16);
        if (triggerIds != null) {
            triggerIds.stream().filter(id -> id != null && id != 0L).forEach(ids::add);
        }
        Map<String, Set<Long>> param = new HashMap<>(2);
        param.put(TRIGGER_ENTITY, ids);
        return new ArrayList<>(HPDICloudCollaHelper.getInstance().queryMultiClassObject(param).values());
    }

    /**
     * The collaboration rules named by rule keys ("entity#id", repeats allowed), each once, with
     * all their properties. Empty when none is found.
     */
    public List<DynamicObject> queryCollaRuleData(List<String> ruleKeys) {
        Map<String, Set<Long>> idsByEntity = new HashMap<>(8);
        HPDICloudCollaHelper helper = HPDICloudCollaHelper.getInstance();
        if (ruleKeys != null) {
            for (String ruleKey : ruleKeys) {
                Map<String, Object> rule = helper.parseCollaRule(ruleKey);
                String ruleClass = MapUtils.getString(rule, "collaRuleClass");
                long ruleId = MapUtils.getLongValue(rule, "collaRuleId");
                if (SWCStringUtils.isNotEmpty(ruleClass) && ruleId != 0L) {
                    idsByEntity.computeIfAbsent(ruleClass, key -> new HashSet<>(16)).add(ruleId);
                }
            }
        }
        return new ArrayList<>(helper.queryMultiClassObject(idsByEntity).values());
    }
}

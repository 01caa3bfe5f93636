package kd.swc.hpdi.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

/**
 * Adjusts the rows an API returned for an HR entity according to the change-record details of
 * the message.
 */
public interface IApiResultHandler {

    /**
     * @return lower-case entity names whose API rows this handler adjusts
     */
    Set<String> getEntityNameSet();

    List<DynamicObject> execute(List<DynamicObject> rows, List<Map<String, Object>> chgRecordDetail,
            CoreHRMessageContentEntity msgEntity);
}

/*
 * Creates collaboration task objects through the shared common implementation and accepts only
 * those of type hpdi_taskcenter. It copies the taskArrange and taskArrangeV objects from the input
 * map into the taskrule and taskrulev fields. The per-app variant first builds one such task and
 * then lets the common implementation split it using the allowed and blacklisted app number sets.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.service.ICollaTaskService;

import org.apache.commons.collections4.MapUtils;

/**
 * 协同 任务中心业务服务类
 */
public class TaskCenterServiceImpl implements ICollaTaskService {

    /**
     * Both creation and splitting are delegated to this object. This class only adds the type
     * check and the two rule fields.
     */
    CommonCollaTaskServiceImpl commonImpl = new CommonCollaTaskServiceImpl();

    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject taskCenter = commonImpl.createCollaTaskFromMap(fieldDataMap);
        // A null from the delegate is passed through as it is, without the type check.
        if (taskCenter == null) {
            return null;
        }
        // 仅允许创建任务中心类型的协同任务
        String type = taskCenter.getDynamicObjectType().getName();
        // The type name is compared ignoring case. Any other type throws instead of returning.
        if (!"hpdi_taskcenter".equalsIgnoreCase(type)) {
            throw new KDBizException(ResManager.loadKDString("协作任务中心类型与当前的系统参数不匹配，无法创建。",
                    "TaskCenterServiceImpl_0", "swc-hpdi-business", "hpdi_taskcenter"));
        }
        // A missing key sets the field to null. A value that is not a DynamicObject throws a
        // ClassCastException.
        DynamicObject taskRule = (DynamicObject) fieldDataMap.get("taskArrange");
        DynamicObject taskRuleV = (DynamicObject) fieldDataMap.get("taskArrangeV");
        taskCenter.set("taskrule", taskRule);
        taskCenter.set("taskrulev", taskRuleV);

        return taskCenter;
    }

    @Override
    public List<DynamicObject> createCollaTaskEachAppFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject currentTaskObject = this.createCollaTaskFromMap(fieldDataMap);
        // A missing key falls back to an empty set, for both the allowed and the blacklisted app
        // numbers.
        Set<String> appNumberSet = (Set<String>)MapUtils.getObject(fieldDataMap, "appNumberSet", Collections.emptySet());
        Set<String> blackAppNumberSet = (Set<String>)MapUtils.getObject(fieldDataMap, "blackAppNumberSet", Collections.emptySet());
        return commonImpl.splitTaskByApp(currentTaskObject
                ,appNumberSet
                ,blackAppNumberSet);
    }
}

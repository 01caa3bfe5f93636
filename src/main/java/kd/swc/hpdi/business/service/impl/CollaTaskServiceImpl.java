/*
 * Wraps the shared builder in CommonCollaTaskServiceImpl. It builds a collaboration task from a
 * field map and accepts it only when its entity type is hpdi_collatask. It then links the task
 * arrangement and its version to the task. The per-app variant builds one such task and passes it
 * to the shared splitter together with the app allow set and block set.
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

public class CollaTaskServiceImpl implements ICollaTaskService {
    /**
     * Shared builder, created once per instance in the constructor; both public methods delegate
     * to it.
     */
    CommonCollaTaskServiceImpl commonImpl;

    public CollaTaskServiceImpl() {
        commonImpl = new CommonCollaTaskServiceImpl();
    }

    /**
     * <pre>
     * 必须参数字段
     * msgReceiveLog 消息接收记录
     * bu BU
     * taskArrangeV 任务编排版本
     * <p>
     * 非必须参数， 有则添加
     * verifyBill 业务审核单
     * </pre>
     */
    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject collaTask = commonImpl.createCollaTaskFromMap(fieldDataMap);
        if (collaTask == null) {
            return null;
        }
        String type = collaTask.getDynamicObjectType().getName();
        // The common builder chooses the entity from the arrangement's type. Any type other than
        // hpdi_collatask, compared ignoring case, aborts creation with a localized business
        // exception instead of returning the task.
        if (!"hpdi_collatask".equalsIgnoreCase(type)) {
            throw new KDBizException(
                    ResManager.loadKDString("协作任务中心类型与当前的系统参数不匹配，无法创建。", "CollaTaskServiceImpl_0",
                            "swc-hpdi-business",
                            "hpdi_collatask"));
        }
        DynamicObject taskArrange = (DynamicObject)fieldDataMap.get("taskArrange");
        DynamicObject taskArrangeV = (DynamicObject)fieldDataMap.get("taskArrangeV");
        collaTask.set("taskrule", taskArrange);
        collaTask.set("taskrulev", taskArrangeV);
        return collaTask;
    }

    @Override
    public List<DynamicObject> createCollaTaskEachAppFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject currentTaskObject = createCollaTaskFromMap(fieldDataMap);
        // Missing sets default to empty: an empty allow set keeps every app, and an empty block
        // set excludes none.
        Set<String> appNumberSet = (Set<String>) MapUtils.getObject(fieldDataMap, "appNumberSet", Collections.emptySet());
        Set<String> blackAppNumberSet = (Set<String>) MapUtils.getObject(fieldDataMap, "blackAppNumberSet",
                Collections.emptySet());
        // A null task from the builder reaches the splitter, which then returns an empty list.
        return commonImpl.splitTaskByApp(currentTaskObject, appNumberSet, blackAppNumberSet);
    }

}

package kd.swc.hpdi.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协作任务服务
 */
public interface ICollaTaskService {

    /**
     * 创建事务变动协作任务
     *
     * @param formInfo 动态表单信息，必填字段如下：
     *                 <p>
     *                 1.  appId:String 数据中心应用ID
     *                 2.  entityNumber:String 数据中心主实体编码
     *                 3.  taskId:Long 工作流任务ID
     *                 4.  businessKey:Long 工作流业务ID
     *                 5.  startNodeKey:Long 触发工作流任务节点ID
     *                 6.  startOperationKey:Long 触发工作流任务操作ID
     *                 7.  processName:String 流程实例描述
     *                 <p>
     *                 可选参数
     *                 1.  creator:用户ID
     *                 2.  formclosable boolean 是否处于模态
     *                 3.  startNode 流程任务节点标识
     *                 4.  startOperation 流程任务操作标识
     *
     * @return 动态表单模型
     * @deprecated 方法废弃，请用 {@link ICollaTaskService#createCollaTaskEachAppFromMap(Map)}
     */
    @Deprecated
    DynamicObject createCollaTaskFromMap(final Map<String, Object> formInfo);


    /**
     * 基于Map创建协作任务
     * @param formInfo 动态表单信息
     *                 <p>
     *                 1.  appId:String 数据中心应用ID
     *                 2.  entityNumber:String 数据中心主实体编码
     *                 3.  taskId:Long 工作流任务ID
     *                 4.  businessKey:Long 工作流业务ID
     *                 5.  startNodeKey:Long 触发工作流任务节点ID
     *                 6.  startOperationKey:Long 触发工作流任务操作ID
     *                 7.  processName:String 流程实例描述
     *                 <p>
     *                 可选参数
     *                 1.  creator:用户ID
     *                 2.  formclosable boolean 是否处于模态
     *                 3.  startNode 流程任务节点标识
     *                 4.  startOperation 流程任务操作标识
     * @return
     */
    List<DynamicObject> createCollaTaskEachAppFromMap(final Map<String,Object> formInfo);
}

/* Stand-in for the ERP platform (kd.bos): runs an entity operation: "save" stores the objects, another key runs the plug-in the entity's metadata names for it. */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class OperationServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceImpl.class);

    private static final String SAVE = "save";

    /** Runs the operation on objects of one entity type (taken from the first object). */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities == null || dataEntities.length == 0) {
            return new OperationResult();
        }
        return invoke(operationKey, dataEntities[0].getDynamicObjectType().getName(), dataEntities, option);
    }

    /**
     * A plug-in named under operations.&lt;key&gt; in the metadata gets the option and then
     * beginOperationTransaction; "save" then stores the objects. An exception fails the result.
     */
    public OperationResult invoke(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] data = dataEntities == null ? new DynamicObject[0] : dataEntities;
        try {
            String plugInClass = EntityMetadataCache.getDataEntityType(entityName).getOperationPlugIn(operationKey);
            if (plugInClass != null && !plugInClass.trim().isEmpty()) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(plugInClass.trim())
                    .getDeclaredConstructor().newInstance();
                plugIn.setOption(option == null ? OperateOption.create() : option);
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
            }
            if (SAVE.equals(operationKey) && data.length > 0) {
                for (Object pk : ORM.create().save(data)) {
                    result.getSuccessPkIds().add(pk);
                }
            }
        } catch (Exception e) {
            LOGGER.error("operation {} of {} failed", operationKey, entityName, e);
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            result.setSuccess(false);
            result.setMessage(message);
            result.addErrorInfo(new OperateErrorInfo(message));
        }
        return result;
    }
}

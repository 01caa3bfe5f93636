/*
 * Runs the "executetask" operation on every enabled task whose taskexecutestatus is "B" and whose
 * taskrule matches the rule id passed in params. The tasks are read from either hpdi_taskcenter or
 * hpdi_collatask. Each task runs in its own transaction. Error messages from all tasks are
 * gathered into one buffer, and a single RuntimeException carrying them is thrown only after every
 * task has been tried.
 */
package kd.swc.hpdi.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

public class TaskRuleExecTaskHelper {

    private static Log LOGGER = LogFactory.getLog(TaskRuleExecTaskHelper.class);

    private static String KEY_TASKRULE = "taskRuleId";

    /**
     * TaskRuleExecTask stores the rule id under this key, and execute reads it back.
     */
    public static String TASK_RULE_NEW_KEY="swcBizTaskRuleId";
    /**
     * 执行操作名称
     */
    private static String OP_EXECUTETASK = "executetask";

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        LOGGER.info("TaskRuleExecTask execute begin...");

        // 1、获取上一个定时任务传递的ID
        Long taskRuleId = Long.parseLong(String.valueOf(params.get(TASK_RULE_NEW_KEY)));
        // If the rule id key is missing, String.valueOf gives "null" and parseLong throws a
        // NumberFormatException. Only the exact value "hpdi_taskrule" keeps hpdi_taskcenter. Any
        // other value, including null, switches to hpdi_collatask.
        String entityCode = "hpdi_taskcenter";
        if (!"hpdi_taskrule".equals(params.get("useEntityCode"))) {
            entityCode = "hpdi_collatask";
            LOGGER.info("useEntityCode = {}...", params.get("useEntityCode"));
        }
        // 2、 根据任务规则找到 任务列表
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(entityCode);
        QFilter filter = new QFilter("taskrule", "=", taskRuleId);
        filter.and("taskexecutestatus", "=", "B");
        filter.and("enable", "=", "1");

        // The selected fields come from the chosen entity, so both entities are queried the same
        // way.
        String field = SWCHisBaseDataHelper.getSelectProperties(entityCode);
        DynamicObject[] tasks = taskHelper.query(field, new QFilter[] {filter});
        // When no tasks match, the method returns quietly without an exception.
        if (ArrayUtils.isEmpty(tasks)) {
            LOGGER.info("taskCenter has no valid data for taskRule = {}...", taskRuleId);
            return;
        }
        StringBuffer errorMsg = new StringBuffer();
        // One failing task does not stop the loop. Its messages go into errorMsg and the next task
        // still runs.
        for (DynamicObject task : tasks) {
            executeOp(OP_EXECUTETASK, task, errorMsg);
        }

        LOGGER.info("TaskRuleExecTask execute end.........taskRuleId = {}", taskRuleId);
        // Messages are concatenated with no separator. For example, failures "a" and "b" give the
        // message "ab".
        if(errorMsg.length() != 0) {
            throw new RuntimeException(errorMsg.toString());
        }
    }

    public void executeOp(String opName, DynamicObject task, StringBuffer errorMsg) {
        TXHandle txHandle = TX.required();
        try {
            OperateOption operateOption = OperateOption.create();
            // These option values mark the run as automatic and ask the operation to skip the
            // right and data-permission checks.
            operateOption.setVariableValue("taskexecmanner",
                    "auto");
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));

            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult = opImpl.localInvokeOperation(opName, new DynamicObject[] {task}, operateOption);

            dealOperationResult(operationResult, errorMsg);
            // Commits even when the operation result is unsuccessful; only an exception rolls
            // back, and its message is added to errorMsg.
            txHandle.commit();
        } catch (Exception e) {
            // If the exception message is null, StringBuffer appends the text "null".
            LOGGER.error("TaskRuleExecTask execute ing...executeOp...fail...id={}", task.get("id"), e);
            errorMsg.append(e.getMessage());
            txHandle.markRollback();
        } finally {
            //释放事务资源
            txHandle.close();
        }
    }

    /**
     * Adds nothing when the operation succeeded. On failure, it appends the message of every error
     * or validation info. It uses the overall result message only when that list is empty, so the
     * same failure is not reported twice.
     */
    private void dealOperationResult(OperationResult operationResult, StringBuffer errorMsg) {
        // 错误信息处理
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                errorMsg.append(operateInfo.getMessage());
            }

            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                errorMsg.append(msg);
            }
        }
    }
}

package kd.swc.hpdi.business.msgreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Operation "executetask" of the collaboration task entities: starts the asynchronous execution
 * of each task with the message detail it was created for, once per read of the task.
 */
public class TaskCenterExecuteOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaskCenterExecuteOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String taskExecManner = getOption().getVariableValue("taskexecmanner", "manual");
        SWCDataServiceHelper msgReceiveHelper = new SWCDataServiceHelper("hpdi_msgreceive");
        for (DynamicObject task : e.getDataEntities()) {
            DynamicObject msgReceiveLog = msgReceiveHelper.queryOne(task.getLong("orgmsgrecvcenter.id"));
            CoreHRMessageContentEntity detail = msgReceiveLog == null ? null : findDetail(task,
                    HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(msgReceiveLog));
            if (detail == null) {
                throw new KDBizException(ResManager.loadKDString("协作任务“{0}”未找到对应的业务事件明细。",
                        "TaskCenterExecuteOp_0", "swc-hpdi-business", task.getString("number")));
            }
            if (takeTask(task)) {
                TaskCenterExecuteAsyncHelper.getInstance().executeTask(task, detail, taskExecManner);
            }
        }
    }

    /**
     * Counts the execution in taskexecutenum and stores it, under the task's lock. False, and the
     * task is left alone, when another run has taken it since the caller read it (its stored count
     * has moved on).
     */
    private boolean takeTask(DynamicObject task) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(task.getDataEntityType().getName());
        DLock lock = DLock.create("executetask_" + taskHelper.getEntityName() + "_" + task.getPkValue());
        try {
            lock.lock();
            DynamicObject stored = taskHelper.queryOne("taskexecutenum", task.getPkValue());
            int executeNum = task.getInt("taskexecutenum");
            if (stored != null && stored.getInt("taskexecutenum") != executeNum) {
                LOGGER.info("[colla] task {} is already taken by another run", task.getPkValue());
                return false;
            }
            task.set("taskexecutenum", executeNum + 1);
            taskHelper.saveOne(task);
            return true;
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * The detail of the task's person (the task was made for it); among several, the one at the
     * task's execute sequence.
     */
    private CoreHRMessageContentEntity findDetail(DynamicObject task, List<CoreHRMessageContentEntity> details) {
        long personId = task.getLong("person.id");
        int seqIndex = task.getInt("executeseq") - 1;
        CoreHRMessageContentEntity found = null;
        for (int i = 0; details != null && i < details.size(); i++) {
            Long detailPersonId = details.get(i).getPersonId();
            boolean samePerson = detailPersonId != null && detailPersonId == personId;
            if (samePerson && (found == null || i == seqIndex)) {
                found = details.get(i);
            }
        }
        return found;
    }
}

package kd.swc.hpdi.business.factory;

import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hpdi.business.service.impl.CollaTaskServiceImpl;
import kd.swc.hpdi.business.service.impl.TaskCenterServiceImpl;

/**
 * Chooses the collaboration-task service by task entity: hpdi_collatask or hpdi_taskcenter. A
 * missing or unknown entity gets the service of the task entity currently in use.
 */
public final class CollaTaskServiceFactory {

    private static final String COLLA_TASK = "hpdi_collatask";

    private static final String TASK_CENTER = "hpdi_taskcenter";

    private CollaTaskServiceFactory() {
    }

    public static ICollaTaskService getService(String collaTaskEntityCode) {
        String code = collaTaskEntityCode;
        if (!COLLA_TASK.equalsIgnoreCase(code) && !TASK_CENTER.equalsIgnoreCase(code)) {
            code = HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber();
        }
        return COLLA_TASK.equalsIgnoreCase(code) ? new CollaTaskServiceImpl() : new TaskCenterServiceImpl();
    }
}

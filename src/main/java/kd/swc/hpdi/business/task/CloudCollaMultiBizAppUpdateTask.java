/*
 * Runs as a scheduled job that first asks the hsbs service to update collaboration config data. It
 * then runs the multi-app update helper and finally disables its own schedule plan. Because
 * disabling comes last, an exception in either earlier step leaves the plan enabled.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.CloudCollaMultiBizAppUpdateHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class CloudCollaMultiBizAppUpdateTask extends AbstractTask {

    /**
     * 对应job的itemId
     */
    private static final String SCHEDULE_PLAN_ID = "4=H+ZQE=AMOK";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        prepare();
        CloudCollaMultiBizAppUpdateHelper.getInstance().execute();
        ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        service.disableSchedule(SCHEDULE_PLAN_ID);
    }

    private void prepare(){
        SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSCollaService", "updateCollaConfigData",
                new Object[0]);
    }
}

/*
 * Fills in missing verify numbers for hpdi_taskrule and hpdi_taskarrange records, then disables
 * its own schedule plan. For each record whose entries include a manual-verify row with a blank or
 * null verify number, every such row receives "HDD-" followed by the record's create time
 * formatted down to fractions of a second. The records are then saved.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskRuleVerConfUpdateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TaskRuleVerConfUpdateTask.class);

    /**
     * 对应job的itemId
     */
    private static final String SCHEDULE_PLAN_ID = "49ZNC8=L/GMW";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("TaskRuleVerConfUpdateTask...");
        this.updateVerConf("hpdi_taskrule");
        this.updateVerConf("hpdi_taskarrange");
        ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        // Disabling happens after both entities are updated. If either update throws, the plan
        // stays enabled for another run.
        service.disableSchedule(SCHEDULE_PLAN_ID);
    }

    private void updateVerConf(String entityName){
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        // The two filters are combined with AND: ismanualverify is true, and verifynumber is
        // either a single space or null. The entries are checked again in the loop, because a
        // record can match while only some of its rows need a number.
        QFilter qFilterManual = new QFilter("entryentity.ismanualverify", "=", Boolean.TRUE);
        QFilter qFilterVerNum = new QFilter("entryentity.verifynumber", "=", " ");
        qFilterVerNum.or(new QFilter("entryentity.verifynumber","is null",null));
        DynamicObject[] taskRuleArr = helper.query("createtime, entryentity, entryentity.ismanualverify, entryentity.verifynumber",new QFilter[]{qFilterManual,qFilterVerNum});

        for(DynamicObject taskRule : taskRuleArr){
            DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
            // All rows filled in one record share this number, because it depends only on that
            // record's createtime.
            String verNumber = "HDD-" + SWCDateTimeUtils.format(taskRule.getDate("createtime"),"yyyyMMddHHmmssSSSS");
            for (DynamicObject dynamicObject : entryEntity){
                Boolean isManualVerify = dynamicObject.getBoolean("ismanualverify");
                String verifyNumber = dynamicObject.getString("verifynumber");
                if(isManualVerify && SWCStringUtils.isEmpty(verifyNumber)){
                    dynamicObject.set("verifynumber",verNumber);
                }
            }
        }
        // Every queried record is saved in one call after the loop, including rows that were left
        // unchanged.
        helper.save(taskRuleArr);
    }
}
